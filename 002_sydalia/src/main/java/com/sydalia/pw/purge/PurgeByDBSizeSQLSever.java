package com.sydalia.pw.purge;

import com.sydalia.pw.summary.SummarizePartition;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * A SQL Server specific implementation of PurgeByDBSize
 */
public class PurgeByDBSizeSQLSever extends PurgeByDBSize
{
    /** 
     * SQL statement to collect DB size
     */    
    private final static String DB_SIZE = "exec sp_spaceused ";
    
    /** 
     * SQL statement to shrink DB 
     */    
    private final static String SHRINK_DB = "DBCC SHRINKDATABASE (0)";    

    /**
     * SQL statement to get list of all statistics tables regardless of their summary profile
     */
    private static final String ALL_STATISTICS_TABLES = 
    	"SELECT DISTINCT PWTR_TABLE_NAME FROM PS_PWTR_TABLE_RANGE WHERE PWTR_START_TIMESTAMP > '1970-01-01'";
    
    /**
     * SQL statement to get list of all statistics tables for given source table
     */
    private static final String STATISTICS_TABLES = 
    	"SELECT DISTINCT PWTR_TABLE_NAME FROM PS_PWTR_TABLE_RANGE WHERE PWTR_START_TIMESTAMP > '1970-01-01' AND PWTR_TABLE_NAME = ?";
        
    /**
     * All temporary tables
     */
    protected ArrayList<String> m_tableNameArray = null;

	/**
	 * 
	 * @see PurgeByDBSize
	 * @param con, jobGroup, ddmlReader, sumPartition
	 */
	public PurgeByDBSizeSQLSever(Connection con, JobGroup jobGroup, DdmlFilesReader ddmlReader,
		SummarizePartition sumPartition) 
	{
		super(con, jobGroup, ddmlReader, sumPartition);
	}
	
	/**
	 * Collects all used and free space in DB environment
	 * 
	 * @return double representing total size
	 * @exception SQLException
	 */
	@Override
	protected double getDBSizeInKB() throws SQLException
	{
		Statement stmt = null;
        ResultSet rs = null;
        
		try 
		{
		    stmt = m_con.createStatement();
	        // sp_spaceused with no argument reports the whole current database; its database_size
	        // column is text with a unit, for example "250.50 MB".
	        rs = stmt.executeQuery(DB_SIZE);
	        if (rs.next())
	        {
	            String dbSizeStr = rs.getString("database_size");
	            return getSizeInKB(dbSizeStr);
	        }
	        else
	        {
	        	// No row is reported as size 0, not as an error.
	        	return 0;
	        }
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, "2000366", null, new Object[]{e.getMessage()}, e);
            throw e;
        }
        finally
        {
            if (rs != null)
            {
                try { rs.close(); } catch (Exception e) {}
            }
            if (stmt != null)
            {
                try { stmt.close(); } catch (Exception e) {}
            }
        }
	}
	
	
    /**
     * Retrieves size in K-Bytes of table
     * 
     * @param tableName table name
     * @return table size in K-Bytes (data, indexes and unused space), or -1 if no result
     * @throws SQLException
     */
	public static double getTableSizeInKB(String tableName) throws SQLException, ConnectionPoolException
    {
        Statement stmt = null;
        ResultSet rs = null;
        ConnectionManager cm = null;
        Connection con = null;
        
		try 
		{
	        cm = ConnectionManager.getInstance();
	        con = cm.getConnection("pw");
	        stmt = con.createStatement();
	        // The table name is concatenated into the command, not bound, so it must be a plain
	        // identifier as read from PS_PWTR_TABLE_RANGE.
	        rs = stmt.executeQuery(new StringBuffer().append("exec sp_spaceused ").append(tableName).toString());
	        
	        if (rs.next())
	        {
	            String datadStr = rs.getString("data");
	            String index_sizeStr = rs.getString("index_size");
	            String unusedStr = rs.getString("unused");

	            // Data, index and unused space together give the reserved size of the table; a
	            // missing column counts as 0.
	            double total = (getSizeInKB(datadStr) + getSizeInKB(index_sizeStr) + getSizeInKB(unusedStr));
	            
	            return total;
	        }
	        else
	        {
	        	// A -1 from here is added as-is by callers that sum sizes, lowering their totals.
	        	return -1;
	        }
        }
        catch (ConnectionPoolException e)
        {
            logger.log(Level.SEVERE, "2000364", null, new Object[]{e.getMessage()}, e);
            throw e;
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, "2000368", null, new Object[]{tableName, e.getMessage()}, e);
            throw e;
        }
        finally
        {
            if (rs != null)
            {
                try { rs.close(); } catch (Exception e) {}
            }
            if (stmt != null)
            {
                try { stmt.close(); } catch (Exception e) {}
            }
            if (cm != null)
            {
                cm.freeConnection(con);
            }
        }        
    }    

	/**
	 * Extracts total K-bytes size from string
     * @param sizeStr
     * @return K-byte size, real number
	 */
	private static double getSizeInKB(String sizeStr)
	{
	    // A null size counts as 0, while a string with no recognised unit gives -1.
	    if (sizeStr == null)
	    {
	    	return 0;
	    }

	    int typeIndex = -1;
	    // The unit must follow a space and a number; an index of 0 means no number, so it falls
	    // through to -1.
	    typeIndex = sizeStr.indexOf(" KB");
	    if (typeIndex > 0)
	    {
	    	return getSize(sizeStr,typeIndex);
	    }
	    else
	    {
		    typeIndex = sizeStr.indexOf(" MB");
		    if (typeIndex > 0)
		    {
		    	// Units are scaled by powers of 1024 to KB: "2 GB" gives 2 * 1024 * 1024 =
		    	// 2097152.
		    	return getSize(sizeStr, typeIndex) * 1024;
		    }
		    else
		    {
			    typeIndex = sizeStr.indexOf(" GB");
			    if (typeIndex > 0)
			    {
			    	return getSize(sizeStr, typeIndex) * 1024 * 1024;
			    }
			    else
			    {
				    typeIndex = sizeStr.indexOf(" TB");
				    if (typeIndex > 0)
				    {
				    	return getSize(sizeStr, typeIndex) * 1024 * 1024 * 1024;
				    }
			    }			    
		    }
	    }
	    return -1;
	}
	
	/**
	 * Extracts K-byte size in real number form with possible decimal point
     * @param sizeStr
     * @param typeIndex
     * @return K-byte size, real number
     */
	private static double getSize(String sizeStr, int typeIndex)
	{
		double realSize = 0;
    	int decimalPointIndex = sizeStr.indexOf(".");
    	
    	// If the data size is not an integer
    	// The fraction is taken as 2 digits decimal point precision (like 34.45)
    	if (decimalPointIndex > 0)
    	{
    		// Only a number of the form digits.digits is handled; parseInt fails with
    		// NumberFormatException on anything else.
    		int leftValue = Integer.parseInt(sizeStr.substring(0, decimalPointIndex));
    		int rightValue = Integer.parseInt(sizeStr.substring(decimalPointIndex + 1, typeIndex));
    		// The fraction is always divided by 100, so "34.45" gives 34.45 but "34.5" gives
    		// 34.05.
    		realSize = leftValue + (double)rightValue / 100;
    	}
        else
        {
        	realSize = Integer.parseInt(sizeStr.substring(0, typeIndex));
        }
        return realSize;
	}
	
	/**
	 * Returns K-bytes size of all temporary statistics tables 
     * @return double
     * @throws SQLException
     * @throws ConnectionPoolException
     * 
     * @see PurgeByDBSize#getAllStatTableSizeInKB
     */
    @Override
    protected double getAllStatTableSizeInKB() throws SQLException, ConnectionPoolException
    {
        if (m_tableNameArray == null)
        {
            // Table names are loaded once per instance and then reused for later size checks.
            loadAllStatTables();
        }
        
        double total = 0;
        double curSize = 0;
        
        for (String curTable: m_tableNameArray) {
            curSize = getTableSizeInKB(curTable);
            total += curSize;
        }
        
        return total;
    }

    /**
     * Lists all temporary tables, and put them in m_tableNameArray
     * 
     * @exception SQLException
     */
    private void loadAllStatTables() throws SQLException    
    {
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = m_con.createStatement();
            rs = stmt.executeQuery(ALL_STATISTICS_TABLES);
            // The list is created only after the query runs, so a failed query leaves it null and
            // the next call tries again.
            m_tableNameArray = new ArrayList<String>();
            while (rs.next())
            {
            	m_tableNameArray.add(rs.getString("PWTR_TABLE_NAME"));
            }
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, "2000364", null, new Object[]{e.getMessage()}, e);
            throw e;
        }       
    }    
    
    /**
     * Shrinks the database
     * 
     * @exception SQLException
     * @exception ConnectionPoolException
     */
    @Override
    protected void shrinkDatabase() throws SQLException, ConnectionPoolException
    {
        Statement stmt = null;
        ConnectionManager cm = null;
        Connection con = null;
        
        try
        {
	        cm = ConnectionManager.getInstance();
	        con = cm.getConnection("pw");
	        stmt = con.createStatement();
	        // SHRINKDATABASE with 0 names the current database of the pooled connection and
	        // releases space freed by the purge.
	        stmt.execute(SHRINK_DB);
        }
        catch (ConnectionPoolException e)
        {
            logger.log(Level.SEVERE, "2000369", null, new Object[]{e.getMessage()}, e);
            throw e;
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, "2000369", null, new Object[]{e.getMessage()}, e);
            throw e;
        }
        finally
        {
            if (stmt != null)
            {
	            // A close failure is ignored so the connection is still returned to the pool.
	            try { stmt.close(); } catch (SQLException e) {};
            }
            if (cm != null)
            {
                cm.freeConnection(con);
            }
        }
    }
    
    /**
     * Returns K-bytes size of all statistics tables related to given one  
     * 
     * @param tableName table name
     * @throws SQLException
     * @throws ConnectionPoolException
     * 
     * @return Double representing the size in Kbytes
     */
    public static double getStatTableSizeInKB(String tableName) throws SQLException, ConnectionPoolException
    {
        ConnectionManager cm = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet tableList = null;
        double totla = 0;
        
        try
        {
            cm = ConnectionManager.getInstance();
            con = cm.getConnection("pw");
            pstmt = con.prepareStatement(STATISTICS_TABLES);
            // The filter asks for rows whose table name equals the argument, so at most the one
            // given table is measured.
            pstmt.setString(1, tableName);
            tableList = pstmt.executeQuery();
            while (tableList.next())
            {
            	// Each table is measured on a second pooled connection while this one is still
            	// held, so the pool needs two free connections.
            	totla += getTableSizeInKB(tableList.getString("PWTR_TABLE_NAME"));
            }
        }
        catch (ConnectionPoolException e)
        {
            logger.log(Level.SEVERE, "2000364", null, new Object[]{e.getMessage()}, e);
            throw e;
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, "2000368", null, new Object[]{tableName, e.getMessage()}, e);
            throw e;
        }
        finally
        {
            if (tableList != null)
            {
                try { tableList.close(); } catch (Exception e) {}
            }
            if (pstmt != null)
            {
                try { pstmt.close(); } catch (Exception e) {}
            }
            if (cm != null)
            {
                cm.freeConnection(con);
            }
        }
        return totla;
    }

    /**
     * @see PurgeByDBSize#isExceededSize
     */
    @Override
    protected boolean isExceededSize()
	{
		// sp_spaceused database_size already reflects used space for this comparison, so no free
		// space is subtracted here.
		return (m_PWCurSize > m_PWMaxSize);
	}
}
