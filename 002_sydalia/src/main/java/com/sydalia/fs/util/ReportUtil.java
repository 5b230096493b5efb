package com.sydalia.fs.util;

import com.sydalia.fs.loc.MultiLevelDictionary;
import com.sydalia.shared.connectionpool.ConnectionPoolException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Utility for report names, report ids and context ids.
 *
 */
public class ReportUtil
{
    public static final String DELIMITER = "_";
    public static final String GET_REPORT_NAME = "select FSRP_NAME from PS_FSRP_REPORTS where FSRP_ID=?";  
    /**
     * get Report ShortName.
     *
     * @param fullReportName   The Full report Name  
     * @return The Report ShortName 
     */
    public static String getReportShortName(String fullReportName )
    {
        String reportName;
        // The full name has the form ctxId_reportId, for example "12_305". Only the first "_"
        // splits it, so a leading "_" (position 0) is treated as no delimiter.
        int iPos = fullReportName.indexOf(DELIMITER);
        reportName = fullReportName;
        if( iPos > 0)
        {
            reportName = fullReportName.substring( iPos+1 );
        }
        return reportName;
    }
    
    /**
     * get Report ID.
     *
     * @param fullReportName   The Full report Name  
     * @return The Report ID 
     */
    public static int getReportId(String fullReportName )
    {
        String reportName;
        int id =0;
        int iPos = fullReportName.indexOf(DELIMITER);
        reportName = fullReportName;
        if( iPos > 0)
        {
            reportName = fullReportName.substring( iPos+1 );
        }
        try
        {
            // Returns -1 for a part that is not numeric, for example "12_abc".
            id = Integer.parseInt(reportName);
        }
        catch (NumberFormatException exp)
        {
            id = -1;    
        }
        return id;
    }
    
    /**
     * This util get Context ID.
     *
     * @param fullReportName - The report name
     * @return returns the Conext Id out of Report Long name 
     */
    public static int getCtxId(String fullReportName)
    {
        String cxtId;
        
        int id =0;
        int iPos = fullReportName.indexOf(DELIMITER);
        cxtId = fullReportName;
        if( iPos > 0)
        {
            // Without a delimiter the whole string is parsed as the context id, so "305" gives 305
            // and not -1.
            cxtId = fullReportName.substring(0, iPos );
        }
        try
        {
            id = Integer.parseInt(cxtId);
        }
        catch (NumberFormatException exp)
        {
            id = -1;    
        }
        
        return id;
    }
 
    /**
     * This util get Context String ID.
     *
     * @param fullReportName - The report name
     * @return returns the Conext Id out of Report Long name 
     */
    public static String getCtxStringId(String fullReportName)
    {
        String ctxId;
        int iPos = fullReportName.indexOf(DELIMITER);
        ctxId = fullReportName;
        if( iPos > 0)
        {
            ctxId = fullReportName.substring(0, iPos );
        }
        return ctxId;
    }
    
    /**
     * returns a File Name for the Report 
     *
     * @param ctxId   Report ctxId 
     * @param reportId   Report ID 
     */
    public static String reportFileName(String ctxId, String reportId)
    {
        return "" + ctxId + DELIMITER + reportId ;
    }

    /**
     * returns a File Name for the Report
     * overloaded method 
     *
     * @param ctxId   Report ctxId
     * @param reportId   Report ID
     */
    public static String reportFileName(int ctxId, int reportId)
    {
        return "" + ctxId + DELIMITER + reportId;
    }
    /**
     * return the Report Name for a given Report ID 
     *
     * @param reportId - The report Id
     * @param repDict - The report dictionary
     * @return returns the Report Name for a given Report ID
     * @throws SQLException if the query fails
     * @throws ConnectionPoolException if no connection could be obtained
     */
    public static String reportName(String reportId, MultiLevelDictionary repDict) throws SQLException, ConnectionPoolException
    {
        Connection con = null;
        PreparedStatement pstmt = null;
        String reportName = null;
        // A reportId that is not numeric throws NumberFormatException here, before the try, so the
        // caller receives it directly.
        int my_reportId = new Integer(reportId).intValue();
        try
        {
            // Get connection.
            con = PWUtil.getPWConnection();
            // Build SQL statement.
            pstmt = con.prepareStatement(GET_REPORT_NAME);
            // Bind variables.
            pstmt.setInt(1,my_reportId);
            // Execute statement.
            ResultSet rset = pstmt.executeQuery();
            // Parse results.
            while ( rset.next() )
            {
                  // If several rows come back, the last one wins; with no row the result stays
                  // null.
                  reportName = repDict.get(rset.getString(1));
            }
            // Close the result set and the statement.
            rset.close();
            pstmt.close();
            // The connection is released only on the success path here; the catch block releases
            // it on failure.
            PWUtil.freePWConnection(con);
            // Return the report name.
            return reportName;
        }
        catch (Exception exp) 
        {
            exp.printStackTrace();
            if( pstmt != null )
            {
                pstmt.close();
            }
            if( con != null )
            {
                PWUtil.freePWConnection(con);
            }
            if( exp instanceof SQLException )
            {
                throw ((SQLException)exp);
            }
            else if( exp instanceof ConnectionPoolException )
            {
                throw ((ConnectionPoolException)exp);
            }
            else
            {
                // Exceptions other than SQLException or ConnectionPoolException are only printed,
                // and null is returned.
                return null;
            }
        }       
    }
    
}
