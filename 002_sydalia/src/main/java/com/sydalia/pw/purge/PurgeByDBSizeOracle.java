package com.sydalia.pw.purge;

import com.sydalia.pw.summary.SummarizePartition;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.dbms.utils.InstallParamsManager;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.string.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Set;

/**
 * An Oracle-specific implementation of PurgeByDBSize
 */
public class PurgeByDBSizeOracle extends PurgeByDBSize
{
    /** 
     * A label to replace with list of table names in DB statistics collections
     */
    private static final String TABLE_QUERY_PARAM = "~tablesList~";
    /** 
     * A label to replace with list of tablespaces in DB statistics collections
     */
    private static final String TABLESPACE_QUERY_PARAM = "~tablespaceList~";
    /** 
     * SQL statement to collect total size and free space
     */        
    private final static String DB_SIZE = "select sum(bytes)/1024 total_size from dba_data_files where TABLESPACE_NAME in (" + TABLESPACE_QUERY_PARAM + ") union all " + 
                                            "select sum(bytes)/1024 total_size from dba_free_space where TABLESPACE_NAME in (" + TABLESPACE_QUERY_PARAM + ") ";

    /** 
     * SQL statement to get total size of PW temporary tables
     */
    private static final String TABLES_SIZE = "select sum(bytes)/1024 total_size from dba_segments where segment_name in (" + TABLE_QUERY_PARAM + ") and owner = ?";
    
    /** 
     * SQL statement to get total size of PW temporary table partitions
     */
    private static final String PARTITION_SIZE = 
        "select sum(bytes)/1024 total_size from dba_segments where partition_name in (" + TABLE_QUERY_PARAM + ") and owner = ?";    
    
    /**
     * SQL statement to get list of all statistics tables regardless of their summary profile
     */
    private static final String ALL_STATISTICS_TABLES = 
    	"SELECT DISTINCT PWPR_TABLE_NAME FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_START_TIMESTAMP > ?";
    
    /**
     * String containing all table names to be purged from DB, to be reused on all calls 
     * of getAllStatTableSizeInKB on the same purge procedure
     */
    private String m_allStatTableStrList = null;
                
    /**
     *  A string containing all installation parameters related to production tablespaces
     */
    private static String m_tablespaceStrList = null;
    
	/**
	 * 
	 * @see PurgeByDBSize
	 * @param con, jobGroup, ddmlReader, sumPartition
	 */
	public PurgeByDBSizeOracle(Connection con, JobGroup jobGroup, DdmlFilesReader ddmlReader, SummarizePartition sumPartition) 
	{
		super(con, jobGroup, ddmlReader, sumPartition);
	}
	
	/**
	 * Collects all used and free space in DB environment
	 * 
	 * @return double representing total size
	 * @exception SQLException
	 * @exception PssInternalException
	 */
	@Override
	protected double getDBSizeInKB() throws SQLException, PssInternalException
	{
        Statement stmt = null;
        ResultSet rs = null;
        double dbSize = 0.0;
        try 
		{
        	// The tablespace list is static, so it is built once per JVM and reused by every purge
        	// instance; a change to the install parameters is not seen until restart.
        	if (m_tablespaceStrList == null)
        		m_tablespaceStrList = getTablespaceName();
        	
            stmt = m_con.createStatement();
            rs = stmt.executeQuery(StringUtil.findAndReplace(DB_SIZE,TABLESPACE_QUERY_PARAM,m_tablespaceStrList));
            // DB_SIZE is a union all of two single-row sums, so the first row is the allocated
            // size of the data files and the second is the free space; the order of the union
            // parts fixes which is which.
            if (rs.next())
            {
            	// Both sums are divided by 1024, so values are in KB; a tablespace of 2,097,152
            	// bytes yields 2048.
            	dbSize = rs.getDouble("total_size");
	            if (rs.next())
	            {
	            	// Free space is kept in a field rather than returned because isExceededSize
	            	// subtracts it from the current size.
	            	m_freeSpace = rs.getDouble("total_size");
	            }	           
	            else
	            {
	            	// Two rows are required; with fewer, no free space would be known, so the call
	            	// fails instead of leaving a stale value.
	            	throw new SQLException("Query returns no results.");
	            }
            }
            else
            {
            	throw new SQLException("Query returns no results.");
            }
            return dbSize;
		}
        catch (PssInternalException e)
        {
        	throw e;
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
	 * Returns K-bytes size of the tables with the given name(s) and owner  
	 * 
	 * @param query - DB dependent query to get the sizes based on schema
	 * @param tablesName  - a string list of tables in the format ''<table_name>'',''<table_name>''
	 * @return double representing total size
	 * @exception SQLException, ConnectionPoolException
	 */
    private static double getTablesSizeInKB(String query, String tablesName) throws SQLException, ConnectionPoolException
    {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ConnectionManager cm = null;
        Connection con = null;
        if (tablesName.length() == 0)
        	return 0;
        try
        {
            cm = ConnectionManager.getInstance();
            con = cm.getConnection("pw");
            // The table list is pasted into the IN clause as text, so each name must already be
            // quoted; only the owner is a bound parameter.
            pstmt = con.prepareStatement(StringUtil.findAndReplace(query, TABLE_QUERY_PARAM, tablesName));
            // Segments are filtered by the pool user of "pw", so only objects in that schema are
            // counted.
            pstmt.setString(1, cm.getPoolUserName("pw"));
            rs = pstmt.executeQuery();
            // An aggregate always returns one row, so the -1 branch is reached only if no row
            // comes back; when nothing matches, the sum is SQL NULL and getDouble gives 0.
            if (rs.next())
            	return rs.getDouble("total_size");
            else
            	return -1;
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, "2000368", null, new Object[]{tablesName, e.getMessage()}, e);
			throw e;
        }
        catch (ConnectionPoolException e)
		{
            logger.log(Level.SEVERE, "2000364", null, new Object[]{e.getMessage()}, e);
			throw e;
		}
        finally
        {
            if (rs != null)
            {
                try { rs.close(); } catch (Exception e) {}
            }
            if (pstmt != null)
            {
                try { pstmt.close(); } catch (Exception e) {}
            }
            // The connection is freed through the manager whenever one was obtained, including
            // after a failed query.
            if (cm != null)
            {
                cm.freeConnection(con);
            }
        }   		
    }

	/**
     * @return double
     * @throws SQLException
     * @throws ConnectionPoolException
     * 
     * @see PurgeByDBSize#getAllStatTableSizeInKB
	 */
	@Override
	protected double getAllStatTableSizeInKB() throws SQLException, ConnectionPoolException
	{
		// The list of statistics tables is cached per instance, so tables added later during the
		// same purge are not measured.
		if (m_allStatTableStrList == null)
			m_allStatTableStrList = getStatTableList();
        return getTablesSizeInKB(TABLES_SIZE, m_allStatTableStrList);
	}	

	/**
	 * Returns K-bytes size of the partitions with the given names
	 * 
	 * @param tableNames - the partition names
	 * @return Double representing the size in Kbytes  
	 * @exception SQLException, ConnectionPoolException
	 */
	public static double getAllStatTableSizeInKB(Set<String> tableNames) throws SQLException, ConnectionPoolException
	{
        // Partition names are joined as 'A','B','C'; every name gets a trailing comma and the last
        // comma is removed below.
        StringBuffer sb = new StringBuffer("");
        
        for (String curStr: tableNames)
        {
        	sb.append(addNameToList(curStr));
        }
        
        int lastDel = sb.lastIndexOf(",");
        // For an empty set there is no comma and the string stays empty, so no query is run and
        // the size is zero.
        if (lastDel > 0)
        {
        	sb.deleteCharAt(lastDel);
        }
        
        return getTablesSizeInKB(PARTITION_SIZE, sb.toString());
	}

    /**
     * Does nothing as no need to shrink tablespace on Oracle
     * 
     * see PurgeByDBSize#shrinkDatabase
     */
	@Override
	protected void shrinkDatabase() throws SQLException, ConnectionPoolException
	{
		// Nothing to do on Oracle
	}
	
	/**
	 * Produces the list of production and indexes tablespaces as strings to be inserted in the query  
	 * 
	 * @exception PssInternalException
	 * @return String - a comma separated list of tablespaces, each in the format: '<TABLESPACE_NAME>'
	 */
    private static String getTablespaceName() throws PssInternalException
    {
        StringBuffer sb = new StringBuffer("");

        try
        {
            InstallParamsManager ipm = new InstallParamsManager();
            HashMap<String, String> parameters = ipm.getParams();
            String largeTablespaceName = parameters.get("tab_large_tbs_name");
            String mediumTablespaceName = parameters.get("tab_medium_tbs_name");
            String smallTablespaceName = parameters.get("tab_small_tbs_name");
            String largeIndTablespaceName = parameters.get("ind_large_tbs_name");
            String mediumIndTablespaceName = parameters.get("ind_medium_tbs_name");
            String smallIndTablespaceName = parameters.get("ind_small_tbs_name");
            
            // The six install parameters are added in a fixed order; only the last is added
            // without a comma, so the list is 'a','b','c','d','e','f'.
            sb.append(addNameToList(largeTablespaceName));
            sb.append(addNameToList(mediumTablespaceName));
            sb.append(addNameToList(smallTablespaceName));
            sb.append(addNameToList(largeIndTablespaceName));
            sb.append(addNameToList(mediumIndTablespaceName));
            // A missing parameter is appended as the text null inside quotes, so it matches no
            // tablespace rather than failing.
            sb.append(addNameToList(smallIndTablespaceName, true));
        }
        catch (PssInternalException e)
        {
            logger.log(Level.SEVERE, "2000364", null, new Object[]{e.getMessage()}, e);
            throw e;
        }
        return sb.toString();
    }

    /**
     * Concatenates wrapped name to list
     * 
     * @param name - name to add to list
     * @return String of the new list
     */
    private static String addNameToList(String name)
    {
    	return addNameToList(name, false);
    }

    /**
     * Concatenates wrapped name to list, append , suffix if required.
     * 
     * @param name - name to add
     * @param end -  indicates with or without ,
     * @return String of the new list
     */
    private static String addNameToList(String name, boolean end)
    {
        StringBuffer sb = new StringBuffer("");
    	sb.append(wrappedString(name));
    	// The end flag suppresses the trailing comma so the final entry of the list closes it
    	// cleanly.
    	if (end == false)
    		sb.append(",");
    	return sb.toString();
    }

    /**
     * Produces the string in the format: '<name>'
     * for use inside statements
     * 
     * @param name - the source string
     * @return String in the format: '<name>'
     */
    private static String wrappedString(String name)
    {
        StringBuffer sb = new StringBuffer("");
    	sb.append("'");
    	sb.append(name);
    	sb.append("'");
    	return sb.toString();
    }
    
    /**
     * Retrieves all unique statistics temporary table names 
     * 
     * @return String of all unique statistics tables
     */
    private String getStatTableList() throws SQLException
    {
        StringBuffer sb = new StringBuffer("");
		PreparedStatement pstmt = null;
        ResultSet rs = null;

        try
        {
        	pstmt = m_con.prepareStatement(ALL_STATISTICS_TABLES);
     		// The timestamp bound matches every range that starts after the epoch.
     		DBUtilities.setPwNotNullableTimestamp(pstmt, 1, Timestamp.valueOf("1970-01-01 00:00:00.0"));
            rs = pstmt.executeQuery();
            while (rs.next())
            {
            	sb.append(addNameToList(rs.getString("PWPR_TABLE_NAME")));
            }
            // A trailing comma is left by the last addNameToList call and is removed here; if no
            // rows are returned, the list stays empty.
            int lastDel = sb.lastIndexOf(",");
            if (lastDel > 0)
            {
            	sb.deleteCharAt(lastDel);
            }
        }
        catch (SQLException e)
        {
            logger.log(Level.SEVERE, "2000364", null, new Object[]{e.getMessage()}, e);
            throw e;
        }       
        return sb.toString();
    }    

    /**
     * @see PurgeByDBSize#isExceededSize
     */
    @Override
    protected boolean isExceededSize()
	{
		// On Oracle the allocated size includes free space, so free space is subtracted before
		// comparing with the maximum; for example 1000 KB allocated with 300 KB free counts as 700
		// KB.
		return (m_PWCurSize - m_freeSpace > m_PWMaxSize);
	}
}
