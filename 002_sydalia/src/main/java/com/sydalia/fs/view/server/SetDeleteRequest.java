/*
 * Deletes one report from the current context through ReportScheduler, after the permission check.
 * The result is a single element: DELETE_REPORT_ERROR when removal throws, otherwise NO_ERROR.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/** SetDeleteReport request: removes a report of the context (params report_id) with its schedule. */
public class SetDeleteRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        if (!checkRequestPermission(userId, request, request.getAttributeValue("apptier"), response))
            return response;
        String reportId = request.getChild("params").getChildText("report_id");
        try
        {
            ReportScheduler.getInstance().removeReport(reportId, m_contextId);
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520016",
                    "Error while trying to delete report: " + reportId, new Object[] { reportId });
            // The error element carries no report id, unlike the logged message.
            response.addContent(buildErrorElement(DELETE_REPORT_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
