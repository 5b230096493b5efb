/*
 * Runs a saved report for the caller and returns its sub reports' data. After
 * checkRequestPermission passes, the report file for the current context and report id is opened
 * through the generator factory chosen by that id. The report is run with an empty parameter map,
 * and each sub report becomes a subreport element carrying its name, id and data in the requested
 * language. Any failure while opening, running or reading the report gives a GET_REPORT_ERROR
 * element naming the report id; otherwise a NO_ERROR element ends the response.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.repgen.RepGenReport;
import com.sydalia.fs.repgen.udr.SubReport;
import com.sydalia.fs.repgen.udr.UDRReport;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.util.HashMap;

import org.jdom.Element;

/**
 * GetView request: runs a saved user-defined report (params report_id, lang) and returns the
 * data of each of its sub reports.
 */
public class GetReportRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        // The check gets the response so it can add its own error; when it returns false that
        // response goes back unchanged.
        if (!checkRequestPermission(userId, request, request.getAttributeValue("apptier"), response))
            return response;
        Element params = request.getChild("params");
        String reportId = params.getChildText("report_id");
        try
        {
            RepGenReport rep = RepGenFactoryManager.getInstance().getFactory(reportId).openSession()
                    .openReport(ReportUtil.reportFileName(m_contextId, reportId));
            rep.run(new HashMap<String, Object>());
            // The cast requires a user-defined report; a report of another type throws
            // ClassCastException, which the catch below turns into the error element.
            for (SubReport sub : ((UDRReport) rep).getSubReports())
            {
                Element subreport = new Element(UDR_SUBREPORT);
                subreport.setAttribute(NAME, sub.getName());
                subreport.setAttribute(ID, sub.getId());
                subreport.addContent(buildDataElement(sub, params.getChildText("lang")));
                response.addContent(subreport);
            }
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520029",
                    "Error while trying to execute the report: " + reportId, new Object[] { reportId });
            // Subreport elements added before a failure stay in the response, ahead of this error
            // element.
            response.addContent(buildErrorElement(GET_REPORT_ERROR, new String[] { REPORTID }, new String[] { reportId }));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    protected Permission getPermission()
    {
        return UserPermissionsManager.MONITOR_EXECUTE;
    }
}
