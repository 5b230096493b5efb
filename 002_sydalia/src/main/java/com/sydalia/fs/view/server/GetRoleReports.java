/*
 * Lists the reports that one role has in the current context. After the permission check, a single
 * prepared query on the pooled connection reads the report ids for the role and context, in id
 * order. Each id becomes a report element inside an "all" element, and the connection is handed
 * back whether or not the query succeeds.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

/**
 * GetRoleReports request: the reports that a role (params role) has in the context, in the form
 * that SetRoleReports takes back: an "all" element with one report element a report.
 */
public class GetRoleReports extends AbstractRequester
{
    public static final String ROLE_REPORTS = "select FSRR_FSRP_ID from PS_FSRR_REPORT_ROLES where FSRR_ID = ? and FSRR_APP_ID = ? order by FSRR_FSRP_ID";

    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("rowset");
        if (!checkRequestPermission(userId, request, request.getAttributeValue("apptier"), response))
            return response;
        String role = request.getChild("params").getChildText(ROLE);
        Element all = new Element("all");
        try
        {
            Connection con = PWUtil.getPWConnection();
            try
            {
                PreparedStatement pstmt = con.prepareStatement(ROLE_REPORTS);
                // Both the role and the context id must parse as integers; a NumberFormatException
                // is caught below and answered with ROLE_LIST_ERROR.
                pstmt.setInt(1, Integer.parseInt(role));
                pstmt.setInt(2, Integer.parseInt(m_contextId));
                ResultSet rs = pstmt.executeQuery();
                while (rs.next())
                    all.addContent(new Element("report").setAttribute(ID, rs.getString(1)));
                rs.close();
                pstmt.close();
            } finally
            {
                // Runs on success and on failure, so the connection is always given back through
                // freePWConnection.
                PWUtil.freePWConnection(con);
            }
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520046",
                    "Error while trying to get the report list of the role.");
            response.addContent(buildErrorElement(ROLE_LIST_ERROR, null, null));
            return response;
        }
        // The all element is added only after the whole list is read, so an error response carries
        // no partial list; a role with no reports gives an empty all element.
        response.addContent(all);
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }
}
