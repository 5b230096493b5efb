/*
 * Returns the current PDF save flag, the PDF save directory and the launch flag, each read from
 * its utility class into its own element. The response echoes the request id and ends with a
 * NO_ERROR element.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.util.LaunchUtil;
import com.sydalia.fs.util.PDFSaveUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/** GetSettings request: the settings that SetSettings changes (flag, dir, launch). */
public class GetSettingsRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        response.setAttribute("id", request.getAttributeValue("id"));
        // String.valueOf turns each flag into text, whatever its type.
        response.addContent(new Element("flag").setText(String.valueOf(PDFSaveUtil.getPDFSaveFlag())));
        response.addContent(new Element("dir").setText(PDFSaveUtil.getPDFSaveDir()));
        response.addContent(new Element("launch").setText(String.valueOf(LaunchUtil.getLaunchFlag())));
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
