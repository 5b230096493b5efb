/*
 * Applies a change of settings from a request: it reads the flag, dir and launch values from the
 * params child, checks the user's permission for technology "IN", and checks the folder only when
 * flag is "true". It then passes the values to PDFSaveUtil and LaunchUtil. Every path returns a
 * response that carries the request id and exactly one error element, whose code is "0" when
 * nothing failed.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.LaunchUtil;
import com.sydalia.fs.util.PDFSaveUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

import org.jdom.Element;

public class SetSettingsRequest extends AbstractRequester {

    public SetSettingsRequest() {
        super();
    }

    public Element getResponse(Element request, String userId)
            throws PssInternalException {

        String errorCode = "0";

        String id = request.getAttributeValue("id");

        Element params = request.getChild("params");
        // A missing params, flag, dir or launch child makes getChild return null, so the call
        // throws before any response is built.
        String flag = params.getChild("flag").getText();
        String dir = params.getChild("dir").getText();
        String launch = params.getChild("launch").getText();

        ForesightLogger.log(ForesightLogger.DEBUG, "2520027",
                "Changing the Settings information.", null);
        Element response = new Element("response");
        response.setAttribute("id", id);

        // A permission failure returns code 28059 at once, so no setting is changed.
        try {
            hasPermissionByTechnology(userId, "IN", getPermission());
        } catch (PssInternalException exp) {
            ForesightLogger
                    .log(
                            exp,
                            ForesightLogger.CONFIG,
                            "2520048",
                            "User does not have permission to perform this operation.");
            errorCode = "28059";
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);
            return response;
        }

        // The folder is checked only when flag is exactly "true". With any other flag, dir is
        // passed on unchecked, even if the folder does not exist.
        File dirObj = new File(dir);
        if (flag.equals("true") && (!dirObj.isDirectory() || !dirObj.exists())) {
            ForesightLogger.log(ForesightLogger.DEBUG, "2520047",
                    "The specified folder does not exist.", null);
            errorCode = "28988";
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);
            return response;
        }

        // Nothing here undoes setPDFOptions if the launch step throws afterwards, so the PDF
        // options can stay changed while the response reports 28031.
        try {
            PDFSaveUtil.setPDFOptions(flag, dir);

            // The comparison is case-sensitive, so any value other than "true", including "TRUE"
            // or an empty string, turns launching off.
            if (launch.equals("true")) {
                LaunchUtil.setLaunchFlag(true);
            } else {
                LaunchUtil.setLaunchFlag(false);
            }

        } catch (Exception exp) {
            ForesightLogger.log(ForesightLogger.DEBUG, "2520037",
                    "Error while trying to change the Settings information.",
                    null);
            errorCode = "28031";
            Element error = buildErrorElement(errorCode, null, null);
            response.addContent(error);
            return response;
        }

        // Only the success path reaches this point, so errorCode still holds its initial "0".
        Element error = buildErrorElement(errorCode, null, null);
        response.addContent(error);
        return response;
    }

}
