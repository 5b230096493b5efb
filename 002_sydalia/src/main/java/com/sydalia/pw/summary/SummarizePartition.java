package com.sydalia.pw.summary;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class is used to check the summary controller for tables that need to be summarized
 * within a time range, and to run the summary of such a table.
 */
public class SummarizePartition extends SummarizeTable{

    /**
     * LIKE with a trailing % (added by the caller) matches the table name and every suffixed
     * variant; both timestamp bounds are inclusive.
     */
    public final static String GET_SUMMARY_DETAILS = " SELECT DISTINCT PWSC_TABLE_NAME FROM PS_PWSC_SUMMARY_CONTROLLER WHERE PWSC_PWII_INSTANCE_ID = ? AND PWSC_TABLE_NAME LIKE ?  AND PWSC_DATA_START_TIMESTAMP >= ? AND PWSC_DATA_START_TIMESTAMP <= ?";
    
	public SummarizePartition(int alarmId, float hourDiff, String threadGroup, JobGroup jg, long totalRuns)
	{
		super(alarmId, null,hourDiff,threadGroup, jg, totalRuns);
	}
	
	public void setStatisticTable(StatisticsTable statTable) {
	 	m_statTable = statTable;
	}
	
	public void setConnection(Connection con){
	 	 m_con = con;
	}
	
	/**
	 * Check if there is any new summary which is required 
	 * @return
	 */
	public boolean isSummaryRequire(String tableName, int instance,Timestamp startDate, Timestamp endDate) throws SQLException{
		ResultSet rs = null;
		PreparedStatement pstmt = null;
		
        try{
        	pstmt =m_con.prepareStatement(GET_SUMMARY_DETAILS);
            pstmt.setInt(1, instance);
            pstmt.setString(2, tableName+"%");
            DBUtilities.setPwNotNullableTimestamp(pstmt, 3, startDate);
            DBUtilities.setPwNotNullableTimestamp(pstmt, 4, endDate);
            
            rs = pstmt.executeQuery();
            
            while(rs.next()){
                return true;
            }
            return false;
        }catch(SQLException e){
            logger.log(Level.SEVERE, "2000381", null, new Object[]{tableName, Integer.valueOf(instance), e.getMessage()}, e);
           	throw e;
        }finally{
            
    			if(pstmt != null)
    				pstmt.close();
    	}
	}
	
	/**
	 * run the summary tables
	 * @return the summary name if the summary has succeeded otherwise null.
	 */
	public String runSummary(int instance, Timestamp startDate, Timestamp endDate)
	{
		Summary summary = null;
		String summaryLevel = null;
		TimeRangeTableManager selectTrtm = null;
		TimeRangeTableManager insertTrtm = null;
		// The target is the next summary level above the current statistics table.
		String tableNameSum = m_statTable.getNextLevelTableName(m_statTable.getName());
		boolean inRecovery = true;
		// The summary works on a connection of the pool, which it gives back; the one set by
		// setConnection is kept for the next check.
		Connection givenCon = m_con;

		 try
		{
			//connect to the database
			m_cm = ConnectionManager.getInstance();
			m_con = m_cm.getConnection("pw");
			m_con.setReadOnly(false);
			setEnvParameter();

			summaryLevel = StatisticsTable.getLevelLiteral(tableNameSum);
			
			// Starts true so the body runs at least once; it repeats only while
			// performPartitionSummary reports recovery is needed.
			while (inRecovery)
			{
				inRecovery = false;
			 	// Create trtm tables for the summary
				selectTrtm = new TimeRangeTableManager(m_con, instance, m_statTable.getName(), m_statTable.getSummaryLevel()); 
				// The select side reads the current level and the insert side writes the next
				// level, each with its own time range manager.
				insertTrtm = new TimeRangeTableManager(m_con, instance, tableNameSum, StatisticsTable.getLevelEnum(summaryLevel)); 
				summary = summaryFactory(summaryLevel, selectTrtm, insertTrtm, m_con); 
				if (summary != null) 
				{
					try 
					{
						summary.m_errorInformationProps.put("The time zone off set is : ", new Float(m_hourDiff));
						inRecovery =  summary.performPartitionSummary(startDate, endDate); 
						summary.logErrorProperties(Level.FINER);
					}
					catch (Exception se) 
					{
						if ( se instanceof SQLException )
						{
							int currError = ((SQLException) se).getErrorCode();
							// Only an SQL error code different from the last one logged is
							// reported, to avoid flooding the log; the code is static and shared
							// by all instances.
							if ( currError != SummarizePartition.errorCode ){
								logger.log(Level.SEVERE, "2000333", null, new Object[]{m_statTable.getName(), new Integer(instance)},
								        new Object[]{se}, null,
										null, null, insertTrtm.getInstanceId(), null, false);
								summary.logErrorProperties(Level.CONFIG);
								SummarizePartition.errorCode = currError;
							}
						}
						else{
							logger.log(Level.SEVERE, "2000333", null, new Object[]{m_statTable.getName(), new Integer(instance)},
							        new Object[]{se}, null,
									null, null, insertTrtm.getInstanceId(), null, false);
							summary.logErrorProperties(Level.CONFIG);
						}
					}
					
					// Once any pass fails, the failed job id is kept and later successful passes
					// do not overwrite it.
					if ( summary.m_jobFailed ) 
					{
						tableSummaryFailed = true;
						m_jobHistoryId = summary.getJobId();
					}
					else if ( !tableSummaryFailed ) 
						m_jobHistoryId = summary.getJobId();
				}
				
				selectTrtm.clearStatement();
				insertTrtm.clearStatement();
	
			}
			
			// Returns the summary table name even if summary creation returned null; only an
			// exception yields null.
			return tableNameSum;
		}
			
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "2000332", null, new Object[]{m_statTable.getName(), new Integer(instance)}, e);
			if (selectTrtm != null)
				selectTrtm.clearStatement();
			if (insertTrtm != null)
			 	insertTrtm.clearStatement();
			if ( summary != null ) {
				if ( summary.m_jobFailed ) 
				{
					tableSummaryFailed = true;
					m_jobHistoryId = summary.getJobId();
				}
			}
			return null;
		}
		finally
		{
			if (m_con != givenCon)
				m_cm.freeConnection(m_con);
			m_con = givenCon;
		}
	}
	
}
