/*
 * Keeps one bookkeeping row per instance id and table name, in either the summary or the snapshot
 * timestamp table, chosen by the process type. The constructor turns off auto-commit and loads the
 * row, inserting an empty one if none exists. It caches three timestamps, which the getters
 * return. updateTimeStamps, setEndedTimestamps and clearData write the row and then change the
 * matching cached fields; deleteRow writes the row only and clearStatement changes the cache only.
 * Only the insert of a new row commits. Every other write stays uncommitted on the caller's
 * connection until the caller commits or rolls back.
 */
package com.sydalia.pw.summary;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class TimestampRangeManager
{
	/**
	 * Columns are later read by name through the PWST_* and PWNT_* constants below, so those
	 * constants must match the names selected here.
	 */
	private static final String GET_INFO_SUMMARY =  "SELECT PWST_PWII_INSTANCE_ID,PWST_TABLE_NAME,PWST_START_TIMESTAMP," +
													"PWST_START_RECEIVED_TIMESTAMP,PWST_END_RECEIVED_TIMESTAMP " +
													"FROM PS_PWST_SUMMARY_TIMESTAMP " +
													" WHERE PWST_PWII_INSTANCE_ID = ? AND PWST_TABLE_NAME = ?";
													
	private static final String GET_INFO_SNAPSHOT = "SELECT PWNT_PWII_INSTANCE_ID,PWNT_TABLE_NAME,PWNT_START_TIMESTAMP," +
													"PWNT_START_RECEIVED_TIMESTAMP,PWNT_END_RECEIVED_TIMESTAMP " +
													"FROM PS_PWNT_SNAPSHOT_TIMESTAMP " +
													" WHERE PWNT_PWII_INSTANCE_ID = ? AND PWNT_TABLE_NAME = ?";
													
	private static final String PWST_START_TIMESTAMP = "PWST_START_TIMESTAMP";
	private static final String PWST_START_RECEIVED_TIMESTAMP = "PWST_START_RECEIVED_TIMESTAMP";
	private static final String PWST_END_RECEIVED_TIMESTAMP = "PWST_END_RECEIVED_TIMESTAMP";
    
	private static final String PWNT_START_TIMESTAMP = "PWNT_START_TIMESTAMP";
	private static final String PWNT_START_RECEIVED_TIMESTAMP = "PWNT_START_RECEIVED_TIMESTAMP";
	private static final String PWNT_END_RECEIVED_TIMESTAMP = "PWNT_END_RECEIVED_TIMESTAMP";

    /**
     * The process type picks the table: 1 means the summary table and 2 the snapshot table. Any
     * other value makes the constructor fail.
     */
    public static final int SUMMARY = 1;
    public static final int SNAPSHOT = 2;
    
	private Connection m_conn=null;
	private int m_instanceId=-1;
	private String m_tableName=null;
	
	/**
	 * A static lock, so it is shared by every instance in the JVM and not only by managers for the
	 * same row.
	 */
	private static final Object  sync = new Object();
	
	private Timestamp m_startTime = null;
	private Timestamp endRecieved = null;
	private Timestamp startRecieved = null;	
    private int m_processType = 0;
    
	/**
	 * Auto-commit is switched off on the caller's connection and is not restored, so later work on
	 * that connection needs explicit commits.
	 */
	public TimestampRangeManager(Connection conn, int instanceId,String tableName,int processType) throws SQLException,PssInternalException
	{
		conn.setAutoCommit(false);
		m_conn = conn;
		m_instanceId = instanceId;
		m_tableName = tableName;
        m_processType = processType;
		getInfo();
	}
	
	/**
	 * Fills the cache from the row, or creates the row if it is missing; in that case all three
	 * cached timestamps stay null.
	 */
	private void getInfo() throws SQLException, PssInternalException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			/*
			 * By synchronizing this block we make sure we will return the timestamp
			 * after the previous process has finished its job, and only after that
			 * a new timestamp will be allocated to the next process.
			 * An important performance note is that afterwards, when calling for 
			 * unsynchronized methods like updateTimeStamps() (which updated the 
			 * timestamp region for the same process), it will not be "disturbed"
			 * by this synchronized block!
			 */
            
			synchronized(sync)
			{
                if(m_processType == TimestampRangeManager.SNAPSHOT)
			    {
			        pstmt = m_conn.prepareStatement(GET_INFO_SNAPSHOT);
			    }
			    else if(m_processType == TimestampRangeManager.SUMMARY)
			    {
			        pstmt = m_conn.prepareStatement(GET_INFO_SUMMARY);
			    }
			    else
                {
                    // Rejecting unknown types here is what lets the other methods treat every
                    // non-SUMMARY type as the snapshot table.
                    throw new InfraException(null,new StringBuffer().append("Invalid process type ").append(m_processType).toString());
                }
				pstmt.setInt(1,m_instanceId);
				pstmt.setString(2,m_tableName);
				
				rs = pstmt.executeQuery();
				if(!rs.next())
				{
					// The statement is closed before the insert opens another on the same
					// connection; the finally block closes it again.
					pstmt.close();
					
					createTimeRange();
				}
                else
			    {
                    // Column labels differ per table (PWST_ vs PWNT_), so each branch reads its
                    // own constants.
                    if(m_processType == TimestampRangeManager.SUMMARY)
                    {
                        
    					m_startTime = rs.getTimestamp(PWST_START_TIMESTAMP);
    					endRecieved = rs.getTimestamp(PWST_END_RECEIVED_TIMESTAMP);
    					startRecieved = rs.getTimestamp(PWST_START_RECEIVED_TIMESTAMP);
			        }
                    else
                    {
		                m_startTime = rs.getTimestamp(PWNT_START_TIMESTAMP);
						endRecieved = rs.getTimestamp(PWNT_END_RECEIVED_TIMESTAMP);
						startRecieved = rs.getTimestamp(PWNT_START_RECEIVED_TIMESTAMP);
                    }
			    }
		    }
		}
		finally
		{
			if(pstmt != null)
				pstmt.close();
			if(rs != null)
				rs.close();				
		}
	}
	
	/**
	 * Inserts only the key columns, leaving the timestamps to the table's defaults. On success it
	 * commits; on failure it rolls back and rethrows, so nothing else pending on the connection
	 * survives either outcome.
	 */
	private void createTimeRange() throws SQLException
	{
		PreparedStatement pstmt = null;
		try
		{
	        if(m_processType == TimestampRangeManager.SUMMARY)
	        {
    			pstmt = m_conn.prepareStatement("INSERT INTO PS_PWST_SUMMARY_TIMESTAMP (PWST_PWII_INSTANCE_ID, PWST_TABLE_NAME) values(?,?)");
	        }
            else
            {
                pstmt = m_conn.prepareStatement("INSERT INTO PS_PWNT_SNAPSHOT_TIMESTAMP (PWNT_PWII_INSTANCE_ID, PWNT_TABLE_NAME) values(?,?)");
            }
			pstmt.setInt(1,m_instanceId);
			pstmt.setString(2,m_tableName);
			pstmt.executeUpdate();
			m_conn.commit();
		} 
		catch(SQLException e)
		{
			m_conn.rollback();
			throw e;
		} 
		finally
		{
			if(pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * The cache is updated only after executeUpdate returns, so a failing update leaves the old
	 * cached values. The change itself is not committed here.
	 */
	public void updateTimeStamps(Timestamp startTime, Timestamp startReceivedTime, Timestamp endReceivedTime) throws SQLException
	{
		PreparedStatement pstmt = null;
		try
		{
	        if(m_processType == TimestampRangeManager.SUMMARY)
	        {
    			pstmt = m_conn.prepareStatement("UPDATE PS_PWST_SUMMARY_TIMESTAMP SET PWST_START_TIMESTAMP=?,PWST_START_RECEIVED_TIMESTAMP=?,PWST_END_RECEIVED_TIMESTAMP=? WHERE PWST_PWII_INSTANCE_ID = ? AND PWST_TABLE_NAME = ?");
	        }
            else
            {
    			pstmt = m_conn.prepareStatement("UPDATE PS_PWNT_SNAPSHOT_TIMESTAMP SET PWNT_START_TIMESTAMP=?,PWNT_START_RECEIVED_TIMESTAMP=?,PWNT_END_RECEIVED_TIMESTAMP=? WHERE PWNT_PWII_INSTANCE_ID = ? AND PWNT_TABLE_NAME = ?");
            }
			pstmt.setTimestamp(1,startTime);
			pstmt.setTimestamp(2,startReceivedTime);
			pstmt.setTimestamp(3,endReceivedTime);
			pstmt.setInt(4,m_instanceId);
			pstmt.setString(5,m_tableName);
			pstmt.executeUpdate();
			m_startTime = startTime;
			startRecieved = startReceivedTime;			
			endRecieved = endReceivedTime;
		}
		finally
		{
			if(pstmt != null)
				pstmt.close();
		}
	}
	
	/**
	 * Clears the start and end-received timestamps but keeps the start-received value, both in the
	 * row and in the cache.
	 */
	public void setEndedTimestamps() throws SQLException
	{
		PreparedStatement pstmt = null;
		try
		{
	        if(m_processType == TimestampRangeManager.SUMMARY)
	        {
    			pstmt = m_conn.prepareStatement("UPDATE PS_PWST_SUMMARY_TIMESTAMP SET PWST_START_TIMESTAMP=NULL,PWST_END_RECEIVED_TIMESTAMP=NULL WHERE PWST_PWII_INSTANCE_ID = ? AND PWST_TABLE_NAME = ?");
	        }
            else
            {
    			pstmt = m_conn.prepareStatement("UPDATE PS_PWNT_SNAPSHOT_TIMESTAMP SET PWNT_START_TIMESTAMP=NULL,PWNT_END_RECEIVED_TIMESTAMP=NULL WHERE PWNT_PWII_INSTANCE_ID = ? AND PWNT_TABLE_NAME = ?");
            }
			pstmt.setInt(1,m_instanceId);
			pstmt.setString(2,m_tableName);
			pstmt.executeUpdate();
			m_startTime = null;		
			endRecieved = null;
		}
		finally
		{
			if(pstmt != null)
				pstmt.close();
		}
		
	}
	
	public Timestamp getStartTimestamp()
	{
		return m_startTime;
	}

	public Timestamp getStartReceivedTimestamp()
	{
		return startRecieved;
	}
	
	public Timestamp getEndReceivedTimestamp()
	{
		return endRecieved;
	}
	
	/**
	 * Only the database row is removed; the cached timestamps keep their values.
	 */
	public void deleteRow() throws SQLException
	{
		PreparedStatement pstmt = null;
		try
		{
			if(m_processType == TimestampRangeManager.SUMMARY)
	        {
    			pstmt = m_conn.prepareStatement("DELETE FROM PS_PWST_SUMMARY_TIMESTAMP WHERE PWST_PWII_INSTANCE_ID = ? AND PWST_TABLE_NAME = ?");
	        }
            else
            {
    			pstmt = m_conn.prepareStatement("DELETE FROM PS_PWNT_SNAPSHOT_TIMESTAMP WHERE PWNT_PWII_INSTANCE_ID = ? AND PWNT_TABLE_NAME = ?");
            }
			pstmt.setInt(1,m_instanceId);
			pstmt.setString(2,m_tableName);
			pstmt.executeUpdate();
		}
		finally
		{
			if(pstmt != null)
				pstmt.close();
		}
	}

	/**
	 * Nulls only the start timestamp; both received timestamps are kept in the row and the cache.
	 */
	public void clearData() throws SQLException
	{
		PreparedStatement pstmt = null;
		try
		{
			if(m_processType == TimestampRangeManager.SUMMARY)
	        {
    			pstmt = m_conn.prepareStatement("UPDATE PS_PWST_SUMMARY_TIMESTAMP SET PWST_START_TIMESTAMP=? WHERE PWST_PWII_INSTANCE_ID = ? AND PWST_TABLE_NAME = ?");
	        }
            else
            {
    			pstmt = m_conn.prepareStatement("UPDATE PS_PWNT_SNAPSHOT_TIMESTAMP SET PWNT_START_TIMESTAMP=? WHERE PWNT_PWII_INSTANCE_ID = ? AND PWNT_TABLE_NAME = ?");
            }
			pstmt.setNull(1,Types.TIMESTAMP);
			pstmt.setInt(2,m_instanceId);
			pstmt.setString(3,m_tableName);
			pstmt.executeUpdate();
			m_startTime = null;
		}
		finally
		{
			if(pstmt != null)
				pstmt.close();
		}
	}
	
	/**
	 * Resets the in-memory copies only and leaves the database row unchanged; it locks this
	 * instance, not the static sync object.
	 */
	public synchronized void clearStatement()
	{
		m_startTime = null;
		startRecieved = null;
		endRecieved = null;
	}
}
