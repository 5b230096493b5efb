/*
 * Summarizes a statistics table up through its higher levels, one level at a time, starting from
 * the level above the table given to the constructor. runTask takes a pooled connection into m_con
 * and m_cm, which setEnvParameter also uses. For each level it reads the instance ids that have
 * ranges in the level below, keeps only instances whose scheduler interval divides the next run
 * number, and runs a level-specific Summary built by summaryFactory. Failures are recorded in
 * tableSummaryFailed and m_jobHistoryId, which summaryFailed and the scheduler side read after the
 * run.
 */
package com.sydalia.pw.summary;

import com.sydalia.pw.scheduler.DisposableTask;
import com.sydalia.pw.scheduler.SchedulerInstancesManager;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jdom.Document;

/**
 * This class is responsible for running summary jobs. 
 * For each summary level of the statistics table it summarizes the instances whose
 * interval is due in the current run.
 */
public class SummarizeTable extends DisposableTask{
    
	protected Logger logger = LogService.loadLogger("com.sydalia.pw.summary", null, "PW", "FP", null, null, false, null, InstanceServersController
			.getInstance());

    protected StatisticsTable m_statTable = null;
	protected Connection m_con = null;
 	protected ConnectionManager m_cm = null;
	protected float m_hourDiff = 0; 
	/**
	 * Count of earlier runs; an instance is due when (m_totalRuns + 1) is a multiple of its
	 * interval.
	 */
	private long m_totalRuns = 0; 
	protected boolean tableSummaryFailed = false;
	/**
	 * Static, so it is shared by every SummarizeTable and subclass object: the last SQL error code
	 * logged, used to avoid logging the same code again until a different one appears.
	 */
	protected static int errorCode = 0;	
	
	/**
	 * CTOR
	 * @param alarmId 		Id of the alarm we run.
	 * @param statTable		Statistic table object.
	 * @param hourDiff		The number of hours between the server hour and the current hour
	 */
	public SummarizeTable(int alarmId, StatisticsTable statTable, float hourDiff, String threadGroup, JobGroup jg, long totalRuns)
	{
		super(alarmId, threadGroup, jg);
		 m_statTable = statTable;
		 m_hourDiff = hourDiff;
		 m_totalRuns = totalRuns;
	}
	 
	
	public void runTask()
	{
		int instId = 0;
		String selectTable = null;
		String summaryLevel = null;
		String sqlText = null;
		Statement stm = null;
		ResultSet rset = null;
		// Reset so that summaryFailed reports only this run.
		tableSummaryFailed = false;
		 
		TimeRangeTableManager selectTrtm = null;
		TimeRangeTableManager insertTrtm = null;
		String tableNameSum = m_statTable.getNextLevelTableName(m_statTable.getName());
		// Set when performSummary returns true; the inner loop then repeats the current row
		// without advancing the result set.
		boolean inRecovery = false; 
		Summary summary = null;
		
	   try
		{
	   		//connect to the database
	   		m_cm = ConnectionManager.getInstance();
	   		m_con = m_cm.getConnection("pw");
	   		m_con.setReadOnly(false);
	   		
            //Set enviroment parameters for the SQL statement that will use later in the summarize activity
            setEnvParameter();
			// Walks up the levels until getNextLevelTableName returns null; each pass reads from
			// the level just below tableNameSum.
			while( tableNameSum != null)
		 	{
				 selectTable = m_statTable.getPreviousLevelTableName(tableNameSum);
				 summaryLevel = StatisticsTable.getLevelLiteral(tableNameSum);
		     
				 // Instance ids come from range rows joined to known instances, plus any rows
				 // stored under id 0, in ascending order.
				 sqlText = "SELECT PWTR_PWII_ID FROM PS_PWTR_TABLE_RANGE,PW_PWII_INSTANCE_ID WHERE PWTR_PWII_ID=PWII_ID AND PWTR_TABLE_NAME='"
                    + selectTable
                    + "'  UNION SELECT PWTR_PWII_ID FROM PS_PWTR_TABLE_RANGE WHERE PWTR_PWII_ID=0 AND PWTR_TABLE_NAME='"
		            + selectTable + "' ORDER BY PWTR_PWII_ID";
		           
		 		stm = m_con.createStatement();
		 		rset = stm.executeQuery(sqlText);
		 		
		 		//get the XML document that holds the instances info
		 		Document doc = SchedulerInstancesManager.getInstances("PW", "PW", m_alarmId);
		 		
		 		// The short-circuit keeps rset.next() from running while in recovery, so getInt(1)
		 		// rereads the same instance.
		 		while ( inRecovery || rset.next() ) 
		 		{
		 			inRecovery = false;
		 			instId = rset.getInt(1);

		 			//get the instance's interval to determine if we should summary it now
		 			int instanceInterval = SchedulerInstancesManager.getInstanceInterval(doc, instId);
		 			// An interval of -1 means none was found and the instance is skipped. With
		 			// m_totalRuns = 5, interval 3 gives 6 % 3 == 0, so it is summarized; interval
		 			// 4 gives 2, so it is skipped.
		 			if (instanceInterval != -1 && ((m_totalRuns+1) % instanceInterval) == 0)
		 			{
			 			// create trtm tables for the summary
			 			selectTrtm = new TimeRangeTableManager(m_con, instId, selectTable, m_statTable.getSummaryLevel()); 
			 			insertTrtm = new TimeRangeTableManager(m_con, instId, tableNameSum, StatisticsTable.getLevelEnum(summaryLevel)); 
			 			
			 			summary = summaryFactory(summaryLevel, selectTrtm, insertTrtm, m_con);
			 			if (summary != null) {
			 				try { 
			 					summary.m_errorInformationProps.put("The time zone off set is : ", new Float(m_hourDiff));
			 					inRecovery = summary.performSummary();
			 					summary.logErrorProperties(Level.FINER);
			 				}
			 				catch ( Exception se ) {
			 					if ( se instanceof SQLException ) {
			 						int currError = ((SQLException) se).getErrorCode();
			 						// A repeated error code is only suppressed from the log; the
			 						// loop still goes on to the next instance.
			 						if ( currError != SummarizeTable.errorCode ) {
										logger.log(
												Level.SEVERE,
												"2000333",
												null,
												new Object[]{
														m_statTable.getName(),
														new Integer(instId)
												},
												new Object[]{
													se
												},  null, null, null, insertTrtm.getInstanceId(),null,false);
										summary.logErrorProperties(Level.CONFIG);
										SummarizeTable.errorCode = currError;
									}
			 					}
								else {
									logger.log(
											Level.SEVERE,
											"2000333",
											null,
											new Object[]{
													m_statTable.getName(),
													new Integer(instId)
											},
											new Object[]{
												se
											}, null,
											null, null, insertTrtm.getInstanceId(),null, false);
									summary.logErrorProperties(Level.CONFIG);
								}
			 				}
			 				
			 				// A failed job's id always overwrites m_jobHistoryId, and once a job
			 				// has failed, later successful jobs no longer do, so the id kept is
			 				// the last failed one, or else the last job run.
			 				if ( summary.m_jobFailed ) 
			 				{
			 					tableSummaryFailed = true;
			 					m_jobHistoryId = summary.getJobId();
			 				}
			 				else if ( !tableSummaryFailed ) 
			 					m_jobHistoryId = summary.getJobId();
			 			}
		
			 			// The statements are cleared whether or not summaryFactory returned a
			 			// summary.
			 			selectTrtm.clearStatement();
			 			insertTrtm.clearStatement();
		 			}
		 			else{
		 				logger.fine("Skipping instance " + instId + ", interval is:" + instanceInterval + " number of runs :" + m_totalRuns);
		 			}
		 		}
				
				// The statement and result set are closed per level, because a new query is opened
				// on the next pass.
				rset.close();
				stm.close();
				tableNameSum = m_statTable.getNextLevelTableName(tableNameSum); 
		 	}			  
		 	//Free the connection used in this function
		 	m_cm.freeConnection(m_con);
		}
		catch (Exception e) 
		{
			// Any failure ends the whole run, including the remaining levels; instId is the last
			// instance read.
			logger.log(Level.SEVERE, "2000332", null, new Object[]{m_statTable.getName(), new Integer(instId)}, e);
			try
			{
				if (selectTrtm != null)
					selectTrtm.clearStatement();
				if (insertTrtm != null)
				 	insertTrtm.clearStatement();
				// Both are closed only when both exist.
				if (rset != null && stm != null) {
					rset.close();
					stm.close();
				}
				if ( m_con != null )
					m_cm.freeConnection(m_con);
			}
			catch (SQLException sqlE) {
				logger.log(Level.SEVERE, "2000333", null, null, e);
			}
			
			if ( summary != null ) {
				if ( summary.m_jobFailed ) 
				{
					tableSummaryFailed = true;
					m_jobHistoryId = summary.getJobId();
				}
			}
		}
	}  
	
	
    /**
     * set environment parameters for the SQL we are going to running 
	 * in the summarize , to support standard format depend on the Database type
	 * @throws SQLException
     */
    protected void setEnvParameter() throws SQLException {
        Statement stmt = null ;
        stmt = m_con.createStatement();
        String setEnvParameter = null;
        // The session setting depends on the pool type, so that date and weekday functions in the
        // summary SQL follow a fixed convention.
        if (m_cm.getPoolType("pw").equalsIgnoreCase("oracle")   ){
            setEnvParameter = "alter session set nls_territory='AMERICA'";
        }else if (m_cm.getPoolType("pw").equalsIgnoreCase("mssql")) {
            setEnvParameter = "set datefirst 7";
        }
        
        try {
            stmt.execute(setEnvParameter);
        }
        catch (Exception e) {
            // A failure here is logged and the summary still goes ahead.
            m_logger.log(Level.SEVERE,"2050000",null, new Object[]{" problem setting the Database env parameter",e.getMessage()},(Throwable)null);
        }
        finally{
            if (stmt !=null){
                stmt.close();
                stmt = null;
            }
        }

    }
	
	/**
	 * Maps the level letter of the target table to its Summary; only the day level gets
	 * m_hourDiff, and any other letter yields null, which the callers skip.
	 */
	protected Summary summaryFactory(String summaryLevel, TimeRangeTableManager selectTrtm, TimeRangeTableManager insertTrtm, Connection con) throws SQLException, PssInternalException
	{
		if (summaryLevel.equals("H")) 
			return new SummaryHour(selectTrtm, insertTrtm, con, m_alarmId, 0, m_jobGroup);
		if (summaryLevel.equals("D")) 
			return new SummaryDay(selectTrtm, insertTrtm, con, m_alarmId, m_hourDiff, m_jobGroup);
		if (summaryLevel.equals("W")) 
			return new SummaryWeek(selectTrtm, insertTrtm, con, m_alarmId, 0, m_jobGroup);
		if (summaryLevel.equals("M")) 
			return new SummaryMonth(selectTrtm, insertTrtm, con, m_alarmId, 0, m_jobGroup);
		return null;
	}
 
	/**
	 * Meaningful only after runTask has finished.
	 */
	public boolean summaryFailed() {
		return tableSummaryFailed;
	}
	
}
