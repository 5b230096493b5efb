/*
 * Keeps one shared record of the newest upper bound among the job history table's partitions, so
 * that JobHistory.createNew can decide whether a partition must be created before it inserts a
 * row. The bound is read from the database when an instance is built, and afterwards changes only
 * through the setter. On SQL Server it reads the range values of the table's partition function.
 * Otherwise it evaluates each partition bound of the table and keeps the latest.
 */
package com.sydalia.shared.dbms.jobHistory;

import com.sydalia.shared.connectionpool.ConnectionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class JobHistoryPartitionManager
{
    private static JobHistoryPartitionManager s_instance = null;
    private Timestamp m_lastCreatedPartitionHighValue = null;

    private JobHistoryPartitionManager()
    {
        Statement stmt = null;
        ConnectionManager m_cm = null;
        Connection conn = null;
        ResultSet rs = null;

        Statement getTimeStmt = null;

        // Starting at the epoch means that a table without partitions, or a failed read, leaves a
        // bound that any later begin time is at or past. JobHistory.createNew then tries to create
        // a partition.
        m_lastCreatedPartitionHighValue = new Timestamp(0);

        try
        {
            m_cm = ConnectionManager.getInstance();
            conn = m_cm.getConnection("pw" );
            stmt = conn.createStatement();

            if(m_cm.getPoolType("pw").equals("mssql"))
            {
	            if( m_cm.isPWUsePartitions(conn) )
	            {
		            rs = stmt.executeQuery(
		            	"select MAX(cast(value as datetime))  " +
		                "from sys.partition_range_values rv " +
		                " join sys.partition_functions pf on pf.function_id = rv.function_id " +
		                " where name = 'PW_PWJH_JOB_HISTORY_PARTITION_FUNC'");
		            if(rs.next())
		            {
		        		Timestamp ts = null;
		        		try
		        		{
		        			ts = rs.getTimestamp(1);
		        		}
		        		catch(Exception exp){}
		        		if( ts != null )
		        		{
		        			m_lastCreatedPartitionHighValue = ts;
		        		}                	
		            }
	            }
            }
            else if( m_cm.isPWUsePartitions(conn) )
            {
                rs = stmt.executeQuery(
                    "select high_value from " +
                    "user_tab_partitions " +
                    "where table_name = 'PW_PWJH_JOB_HISTORY'");


                // high_value holds an expression that is evaluated against dual to get the timestamp
                Timestamp time = null;
                while( rs.next() )
                {
                	String t = rs.getString(1);
                	
                	getTimeStmt = conn.createStatement();
                	ResultSet result = getTimeStmt.executeQuery("select " + t + " from dual" );
                	result.next();
                	
                	Timestamp ts = result.getTimestamp(1);
                	result.close();
                	
                	// Keeps the later of the two values. For example, bounds for day 1 and day 3
                	// leave day 3, whatever order the rows come in.
                	if( time == null || time.before( ts ) )
                	{
                		time = ts;
                	}
                	getTimeStmt.close();
                }
                // If the table has no partition rows, the loop never runs and the field becomes
                // null. JobHistory.createNew also treats null as needing a new partition.
                m_lastCreatedPartitionHighValue = time;
            }

    	}
        catch( Exception e )
        {
        	e.printStackTrace();
        	// Any failure falls back to the epoch bound.
        	m_lastCreatedPartitionHighValue = new Timestamp(0);
        }
        finally
        {
            if( stmt != null )
            {
                try {stmt.close();} catch (SQLException sqle){}
            }
            if( getTimeStmt != null )
            {
                try {getTimeStmt.close();} catch (SQLException sqle){}
            }
            if( m_cm != null && conn != null )
            {
                m_cm.freeConnection( conn );
            }
        }
    }

    /**
     * Synchronized so that concurrent first callers build only one instance and run the startup
     * query only once.
     */
    public static synchronized JobHistoryPartitionManager getInstance()
    {
        if( s_instance == null )
        {
            s_instance = new JobHistoryPartitionManager();
        }
        return s_instance;
    }

    /**
     * @return Returns the m_lastCreatedPartitionHighValue.
     */
    public Timestamp getLastPartitionHighValue()
    {
        return m_lastCreatedPartitionHighValue;
    }

    /**
     * @param createdPartitionHighValue The m_lastCreatedPartitionHighValue to set.
     */
    public void setLastPartitionHighValue( Timestamp createdPartitionHighValue )
    {
        // JobHistory.createNew calls this after creating a partition, passing the end of that day
        // plus one second. Later rows that begin before that bound then skip partition creation.
        m_lastCreatedPartitionHighValue = createdPartitionHighValue;
    }

    /**
     * Builds its own instance, bypassing getInstance, and prints the bound it loaded.
     */
    public static void main(String[] args)
    {
        JobHistoryPartitionManager pm = new JobHistoryPartitionManager();
        System.out.println(pm.getLastPartitionHighValue());
    }
}
