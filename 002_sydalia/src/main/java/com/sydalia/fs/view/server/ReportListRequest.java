/*
 * Lists the reports of one context. addReports opens a pooled connection and reads every
 * scheduling row of the context into Report objects. It then runs one category query per report on
 * a single reused statement. Each report element carries id, translated name, technology, original
 * flag, last and next run times, and category children. The method is static and takes the parent
 * element, so ReportMultiListRequest fills one apptier element per context with it. getResponse
 * adds only the permission check, the language default and the error element.
 */
package com.sydalia.fs.view.server;

import com.sydalia.fs.shared.Report;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.jdom.Element;

/**
 * GetReportList request: the reports of one context (application tier, or environment for the
 * cross-apptier id), each with its technology, categories and its last and next run.
 */
public class ReportListRequest extends AbstractRequester
{
    /** The reports of a context with their scheduling rows, by context id. */
    public static final String LIST_REPORTS =
            " select distinct CASE WHEN FSRT_INTE_CODE = 'ALL' THEN 'ALL' ELSE COALESCE(INTE_CODE,'ALL') END INTE_CODE," +
            " FSRP_TEMPLATE,FSRP_ID,FSRP_NAME,FSRP_SHORT_NAME,FSRP_GENERATOR_NAME,FSRP_REPEAT_TYPE,FSRP_DEFAULT_TIME,FSRP_IS_ORIGINAL," +
            " FSRS_CTX_ID,FSRS_LAST_EXECUTION_TIME,FSRS_NEXT_EXECUTION_TIME,FSRT_INLL_INIT_CODE,FSRT_INLL_INPR_CODE," +
            " FSRS_TIME_UNITS,FSRS_MONTHDAY,FSRS_WEEKDAY,FSRS_HOUR,FSRS_MINUTES,FSRS_SECONDS,FSRS_START_TIME" +
            " from PS_FSRS_REPORT_SCHEDULING,PS_FSRP_REPORTS,PS_FSRT_REPORT_APP_TIERS" +
            " LEFT OUTER JOIN PS_INTE_TECHNOLOGY ON (FSRT_INTE_CODE=INTE_CODE and INTE_DELETED='F')" +
            " where FSRS_FSRP_ID = FSRP_ID and FSRP_ID = FSRT_FSRP_ID and FSRS_CTX_ID = ? order by FSRP_ID";

    /** The category names of a report. */
    public static final String REPORT_CATEGORIES =
            "select FSCA_NAME from PS_FSRC_REPORT_CATEGORIES, PS_FSCA_CATEGORIES where FSRC_FSCA_ID = FSCA_ID and FSRC_FSRP_ID = ?";

    public Element getResponse(Element request, String userId) throws PssInternalException
    {
        Element response = new Element("response");
        if (!checkRequestPermission(userId, request, request.getAttributeValue("apptier"), response))
            return response;
        // lang is read from an attribute of the request itself, not from params; when it is
        // absent, "en" is used.
        String language = request.getAttributeValue("lang");
        try
        {
            addReports(response, m_contextId, language == null ? "en" : language);
        } catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2520002",
                    "Error while trying to get the report list of context: " + m_contextId, new Object[] { m_contextId });
            // Report elements added before the failure stay in the response ahead of this error.
            response.addContent(buildErrorElement(GET_INFO_ERROR, null, null));
            return response;
        }
        response.addContent(buildErrorElement(NO_ERROR, null, null));
        return response;
    }

    /** Adds a report element for each report of the context. */
    static void addReports(Element parent, String ctxId, String language) throws Exception
    {
        Connection con = PWUtil.getPWConnection();
        try
        {
            // All rows are read into the list first, so the list's result set is closed before the
            // category statement runs on the same connection.
            ArrayList<Report> reports = new ArrayList<Report>();
            PreparedStatement pstmt = con.prepareStatement(LIST_REPORTS);
            pstmt.setInt(1, Integer.parseInt(ctxId));
            ResultSet rs = pstmt.executeQuery();
            while (rs.next())
                reports.add(new Report(rs, language));
            rs.close();
            pstmt.close();
            // One prepared statement serves every report; only its parameter changes, so there is
            // one category query per report.
            pstmt = con.prepareStatement(REPORT_CATEGORIES);
            for (Report rep : reports)
            {
                Element report = new Element("report");
                report.setAttribute(ID, rep.getId());
                report.setAttribute(NAME, rep.getTranName());
                report.setAttribute(TECH, rep.getTechnology());
                report.setAttribute("original", rep.isOriginal() ? TRUE : FALSE);
                report.setAttribute("last_run", format(rep.getLast_execution()));
                report.setAttribute("next_run", format(rep.getNext_execution()));
                // getID gives the numeric id bound to the query, while getId above fills the
                // attribute.
                pstmt.setInt(1, rep.getID());
                rs = pstmt.executeQuery();
                while (rs.next())
                    report.addContent(new Element(CATEGORY).setText(rs.getString(1)));
                rs.close();
                parent.addContent(report);
            }
            pstmt.close();
        } finally
        {
            // The connection is given back even when a query or a Report constructor throws.
            PWUtil.freePWConnection(con);
        }
    }

    /**
     * A null time becomes an empty string; any other time becomes its milliseconds since the epoch
     * as decimal text, e.g. a Timestamp of 1500 ms gives "1500".
     */
    private static String format(Timestamp time)
    {
        return time == null ? "" : String.valueOf(time.getTime());
    }
}
