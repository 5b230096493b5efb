/*
 * Saves a user-defined report from a request. The request's sub report children become the list
 * that UDRReport.save takes, and a negative rep_id first creates a new report whose id replaces
 * it. The response carries the final report id and a no-error element. A failure inside the try is
 * logged and answered with an error element instead.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.udr.UDRReport;
import com.sydalia.fs.scheduler.ReportScheduler;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.List;

import org.jdom.Element;

/**
 * Save request: stores the sub reports of the request (in the form that Execute takes) as the
 * definition of the user-defined report rep_id; a negative rep_id first adds a new report of the
 * context, named by the name attribute (tech and set give its technology and categories).
 */
public class UDRSaveRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        String apptierId = request.getAttributeValue(APPTIERID);
        // A missing apptier id falls back to the cross-apptier id. When the check fails, the
        // response is returned as checkRequestPermission left it.
        if (!checkRequestPermission(userId, request, apptierId == null ? CROSSAPPTIER_ID : apptierId, response))
            return response;
        String repId = request.getAttributeValue(REP_ID);
        List<Element> subReports = buildSubListElements(XmlUtility.getChildren(request, UDR_SUBREPORT), true);
        // The id is parsed outside the try, so a missing or non-numeric rep_id throws out of
        // getResponse rather than giving an error element.
        boolean isNew = Integer.parseInt(repId) < 0;
        try
        {
            if (isNew)
            {
                String name = request.getAttributeValue(NAME);
                // Unset tech and set default to "ALL" and to an empty string.
                String tech = request.getAttributeValue(TECH) == null ? "ALL" : request.getAttributeValue(TECH);
                String set = request.getAttributeValue(SET) == null ? "" : request.getAttributeValue(SET);
                // True means the context already has a report of that name for the technology, so
                // nothing is created.
                if (new ReportLister(request.getAttributeValue(LANGUAGE)).checkReportName(m_contextId, tech, name))
                {
                    response.addContent(buildErrorElement(ALREADY_EXISTS_ERROR, new String[] { NAME }, new String[] { name }));
                    return response;
                }
                // From here on repId is the new report's id, so the save, the error text and the
                // response use it. For example, rep_id "-1" with a returned id 57 saves and
                // answers 57.
                repId = String.valueOf(ReportScheduler.getInstance().newReport("NewDoc", m_contextId, name, tech, set, "UD"));
            }
            new UDRReport(Integer.parseInt(m_contextId), Integer.parseInt(repId)).save(null, subReports);
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520041",
                    "Error while trying to save the report: " + repId, new Object[] { repId });
            // The new-report error is chosen whenever the request asked for a new report, even if
            // creation succeeded and only the save failed.
            response.addContent(buildErrorElement(isNew ? SAVE_NEW_ERROR : UDR_REPORT_ERROR, new String[] { REP_ID }, new String[] { repId }));
            return response;
        }
        response.addContent(new Element(REP_ID).setText(repId));
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
