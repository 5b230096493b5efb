/*
 * Answers a request for the sub reports of a saved user-defined report. After a permission check
 * it opens the report through the report generator factory chosen by rep_id. It answers one
 * element per sub report with its id, name and summary level, then a no-error element. Any failure
 * while opening or reading the report is logged and answered with a report error.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.repgen.udr.UDRReport;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import org.jdom.Element;

/**
 * GetSubReportName request: the sub reports (id, name, summary level) of a saved user-defined
 * report (rep_id).
 */
public class UDRSubReportRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("rowset");
        String apptierId = request.getAttributeValue(APPTIERID);
        if (!checkRequestPermission(userId, request, apptierId == null ? CROSSAPPTIER_ID : apptierId, response))
            return response;
        String repId = request.getAttributeValue(REP_ID);
        try
        {
            for (Element sub : openReport(m_contextId, repId).getSubReportsElements())
            {
                Element subreport = new Element(UDR_SUBREPORT);
                // String.valueOf turns a missing id or summary level into the text "null" rather
                // than leaving the attribute out.
                subreport.setAttribute(ID, String.valueOf(sub.getAttributeValue(ID)));
                subreport.setAttribute(NAME, sub.getAttributeValue(NAME));
                subreport.setAttribute(SUMLEVEL, String.valueOf(sub.getAttributeValue(SUMLEVEL)));
                response.addContent(subreport);
            }
        } catch (Exception exp)
        {
            // This catches every exception from openReport too, including the cast to UDRReport
            // failing when the factory opens another kind of report.
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get information for report: " + repId, new Object[] { repId });
            response.addContent(buildErrorElement(UDR_REPORT_ERROR, new String[] { REP_ID }, new String[] { repId }));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    /** The saved user-defined report of the context, as UDRFilterRequest opens it. */
    static UDRReport openReport(String ctxId, String repId) throws Exception
    {
        // The factory is chosen from the report id, and the report is opened by the file name
        // ReportUtil derives from the context and report ids.
        return (UDRReport) RepGenFactoryManager.getInstance().getFactory(repId).openSession()
                .openReport(ReportUtil.reportFileName(ctxId, repId));
    }

    /**
     * Viewing a report's sub reports asks for the monitor execute permission.
     */
    protected Permission getPermission()
    {
        return UserPermissionsManager.MONITOR_EXECUTE;
    }
}
