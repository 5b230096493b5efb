/*
 * Shows the SQL that sub reports would run without running them. After the permission check, the
 * request's subreport elements go through buildSubListElements. Each result is built into a
 * SubReport for the environment, and its generated query is returned in a subreport element with
 * the name and id.
 */
package com.sydalia.fs.view.server.UDR;

import com.sydalia.fs.repgen.udr.SubReport;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.view.server.AbstractRequester;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

/**
 * GetQuery request: the SQL that each sub report of the request (in the form that Execute takes)
 * runs, one subreport element with a query child each.
 */
public class UDRQueryRequest extends AbstractRequester
{
    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        String envId = request.getAttributeValue(ENVID);
        Element response = new Element("response");
        String apptierId = request.getAttributeValue(APPTIERID);
        if (!checkRequestPermission(userId, request, apptierId == null ? CROSSAPPTIER_ID : apptierId, response))
            return response;
        try
        {
            for (Element sub : buildSubListElements(XmlUtility.getChildren(request, UDR_SUBREPORT), true))
            {
                SubReport subReport = new SubReport(sub, envId);
                Element subreport = new Element(UDR_SUBREPORT);
                // String.valueOf writes a null name as the text "null" instead of leaving the
                // attribute out.
                subreport.setAttribute(NAME, String.valueOf(subReport.getName()));
                subreport.setAttribute(ID, subReport.getId());
                subreport.addContent(new Element(QUERY).setText(subReport.generateQuery()));
                response.addContent(subreport);
            }
        } catch (Exception exp)
        {
            // Subreport elements built before the failure stay in the response, followed by
            // QUERY_ERROR.
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520039", "Error while trying to generate query for Sub Report.");
            response.addContent(buildErrorElement(QUERY_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    /**
     * Generating a query takes the same MONITOR_EXECUTE permission as running a report.
     */
    protected Permission getPermission()
    {
        return UserPermissionsManager.MONITOR_EXECUTE;
    }
}
