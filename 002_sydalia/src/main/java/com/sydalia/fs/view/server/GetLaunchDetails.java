/*
 * Answers with two facts about a report. The first is whether it is launched, which is true only
 * when both the launch flag and the PDF save flag are on. The second is the name of the PDF file
 * that its run saves, in the requested language. The response ends with NO_ERROR, or with
 * GET_LAUNCH_DETAILS_ERROR on any failure.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.loc.DictionaryManager;
import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.LaunchUtil;
import com.sydalia.fs.util.PDFSaveUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * GetLaunchDetails request: whether a saved report is launched for the user, and the PDF file
 * that its run saves (params report_id, lang).
 */
public class GetLaunchDetails extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        // Permission is checked on the request's apptier attribute.
        if (!checkRequestPermission(userId, request, request.getAttributeValue("apptier"), response))
            return response;
        Element params = request.getChild("params");
        String reportId = params.getChildText("report_id");
        try
        {
            MultiLevelDictionary dict = new MultiLevelDictionary();
            // getPDFFileName builds the file name through this dictionary, so the name follows the
            // requested lang.
            dict.setDict(params.getChildText("lang"), DictionaryManager.getTheDictionary());
            response.addContent(new Element("launch").setText(String.valueOf(LaunchUtil.getLaunchFlag() && PDFSaveUtil.getPDFSaveFlag())));
            // m_contextId and report_id must both parse as ints. Otherwise the catch below adds
            // GET_LAUNCH_DETAILS_ERROR after the launch element already added.
            response.addContent(new Element("file").setText(
                    PDFSaveUtil.getPDFFileName(Integer.parseInt(m_contextId), Integer.parseInt(reportId), dict)));
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get information for report id: " + reportId, new Object[] { reportId });
            response.addContent(buildErrorElement(GET_LAUNCH_DETAILS_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
