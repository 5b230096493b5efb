/*
 * Removes statistics rows older than a computed cutoff from the "pw" pool, choosing the method by
 * pool type and partitioning. Oracle with partitions drops partitions per instance and table,
 * Oracle without partitions deletes rows in chunks, and SQL Server either calls a stored procedure
 * per table or issues one delete per table. purgeHandler picks the path, and each path runs a
 * table only when (m_totalRuns+1) is a multiple of the instance interval from the scheduler
 * document. Every table gets a job history record in m_jobGroup, and its cutoff comes from
 * getUntilTime, which combines baseline retention with the parameter lookup in getTimeToKeep. All
 * work goes through the shared connection m_con in manual-commit mode, while jh and
 * errorInformationProps carry the current table's context into error logging.
 */
package com.sydalia.pw.purge;

import com.sydalia.pw.scheduler.SchedulerInstancesManager;
import com.sydalia.pw.summary.StsSummaryStatement;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.dbms.utils.DeleteChunk;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.EnvironmentTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.SummaryTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.pw.InstanceServersController;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 *
 * DESCRIPTION: <BR>
 *
 *	Class that is responsible for deleting old statistics rows from the database.
 *  For partitioned databases, we delete by dropping partitions.  For non-partitioned
 *  we will delete rows from the tables in chunks.
 */
public class PurgeDB

                  {

	//get some information from the running process for better
	// error messages in case of exception.
	protected JobHistory jh=null;
	private static Logger logger = LogService.loadLogger(
			 "com.sydalia.pw.purge",
		    null,
		    "PW",
		    "FP",
		    null,
		    null,
		    false,
		    null,
		    InstanceServersController.getInstance());


	/**
	 * Placeholders in SQL order are the upper bound on the end timestamp, an exclusive lower
	 * bound, the instance id and the table name, so each partition in the window (lower, upper] is
	 * returned oldest first.
	 */
	protected  final static String GET_PARTITIONS = "SELECT PWPR_PARTITION_NAME, PWPR_END_TIMESTAMP, PWPR_PWII_ID,PWPR_START_TIMESTAMP FROM PS_PWPR_PARTITION_RANGE " +
												"WHERE PWPR_END_TIMESTAMP <= ? AND PWPR_END_TIMESTAMP > ? " +
												"AND PWPR_PWII_ID = ? " +

												"AND PWPR_TABLE_NAME = ? " +
												"ORDER BY PWPR_END_TIMESTAMP";


    /**
     * Yields one row per (instance, table) pair that has partition ranges, sorted by instance, so
     * all tables of one instance are visited together in purgePartitionedTables.
     */
    protected final static String GET_TABLES = "SELECT DISTINCT PWPR_PWII_ID, PWPR_TABLE_NAME " +
												"FROM PS_PWPR_PARTITION_RANGE " +
												"ORDER BY 1,2";

    /**
     * The third column is the recorded data start time, which purgeNonPartitionedTables uses to
     * skip tables with nothing older than the cutoff.
     */
    protected final static String GET_TABLES_TO_PURGE = "SELECT DISTINCT PWTR_PWII_ID, PWTR_TABLE_NAME, PWTR_START_TIMESTAMP " +
												"FROM PS_PWTR_TABLE_RANGE " +
												"ORDER BY 1,2";



    /**
     * MAX always returns one row, and with no matching baseline the value is SQL NULL, which
     * getInt reads as 0, giving a zero time to keep for getBaseLineTime.
     */
    protected static final String BASELINE_INFO = "SELECT MAX(PWBI_TIME_TO_KEEP) FROM PS_PWBI_BASELINES_INFORMATION " +
    		"WHERE PWBI_TIME_UNITS = ? " ;



   /**
    * Keys are label strings, so each put replaces the previous table's value, and after a failure
    * the map holds the last table, cutoff and instance that were reached.
    */
   protected HashMap<String, Object>  errorInformationProps = new HashMap<String, Object>();
	/**
	 * Supplied by the caller; every purge statement runs on it, and the purge methods switch it to
	 * manual commit.
	 */
	protected Connection m_con = null;
	protected ConnectionManager m_cm = null;
	protected JobGroup m_jobGroup = null;
	private int m_alarmId;
	/**
	 * Scheduling counter: with an instance interval of 4, a purge runs when m_totalRuns is 3, 7,
	 * 11 and so on.
	 */
	private long m_totalRuns;

	/**
	 * Resolves table names to definitions for the two Oracle paths; the SQL Server path asks
	 * DdmlFilesReader.getInstance("pw") instead.
	 */
	protected DdmlFilesReader m_ddmlReader;

	/**
	 * Static, so a registry value read by any constructor also applies to other instances and to
	 * the static getUntilTime; it stays 30 if no read succeeds.
	 */
	protected static int externalPurgeNumOfDays = 30;

	/**
	* Purge constructor
	* @param con - open connection to the database
	* @param jobGroup the job group to which we report purge summary job
	* @param totalRuns
	* @param alarmId - alarm id used to get the scheduler instances
	*/
	public PurgeDB(ConnectionManager cm, Connection  con, JobGroup jobGroup, int alarmId, long totalRuns,DdmlFilesReader ddmlReader)
	{
		m_cm = cm;
		m_con = con;
		m_jobGroup = jobGroup;
		m_alarmId = alarmId;
	    m_totalRuns = totalRuns;
	    m_ddmlReader = ddmlReader;
	    try {
	    	// Any failure here, including a missing entry or non-numeric text rejected by
	    	// parseInt, is only logged, and the earlier static value is kept.
	    	String value = QuickRegistry.getValue("/registry/products/pw/purge/parameters/external-purge-retention");
	    	externalPurgeNumOfDays = Integer.parseInt(value);
	    } catch (Exception exp ) {
	    	logger.info("-1", "Unable to get external-purge-retention value from the registry.", null, exp);
	    }
	}

	/**
	 * Weekly levels go back timeToKeep weeks and monthly levels timeToKeep months; any other level
	 * yields the current time, which is never before a past purge date, so it never shortens
	 * retention.
	 */
	protected static Timestamp getBaseLineTime(int timeToKeep,String summaryLevelStr) throws PssInternalException {
		Timestamp baselineSaveUntil = null;
		Timestamp sysTimeStamp = new Timestamp(new Date().getTime());
		if (summaryLevelStr.equals("W"))
		{
			baselineSaveUntil = DateUtil.DecreaseWeeks(sysTimeStamp,timeToKeep);
		} else if (summaryLevelStr.equals("M")){
			baselineSaveUntil = DateUtil.minusMonthsTimeStamp(sysTimeStamp,timeToKeep);
		} else {
			baselineSaveUntil = sysTimeStamp;
		}

		return baselineSaveUntil;
	}

	/**
    * Log DDML details in case of error in a user friendly way
    * @param level Logger level
    */
	public void logErrorProperties(Level level) {
        // The whole property map is passed as the single message argument through its toString
        // form.
        logger.log(level, "2050000", null,
                new Object[] { errorInformationProps.toString()  }, (Throwable) null);
   }


	/**
	 * A null or empty external purge list means false; otherwise the table qualifies when the list
	 * holds "all" or the exact current level string.
	 */
	private static boolean checkIfExternalPurge(StatisticsTable statTable,String summaryLevelStr) throws PssInternalException {
		ArrayList<String> summaryLevelList = statTable.getExternalPurge();
		if (summaryLevelList == null) {
			return false;
		}
		if (!summaryLevelList.contains("all")) {
			//if all was not found in the summary level list. check for current level
			if (!summaryLevelList.contains(summaryLevelStr)) {
				//current level was not found in the external purge list
				return false;
			}
		}
		return true;
	}

	/**
	 *
	 * DESCRIPTION: <BR>
	 *
	 *  Selects till what time and date we should keep the statistics.
	 *  The spook date is the minimum of baseline information date and purge information date.
	 *
	 * @param conn	open connection to the database
	 * @param instance	the instance id
	 * @param statTable	the table for which to check.
	 * @return the time and date of the spook date
	 * @throws SQLException
	 * @throws PssInternalException
	 */
	public static Timestamp getUntilTime(Connection conn, int instance, StatisticsTable statTable) throws SQLException,PssInternalException
	{

		PreparedStatement pstmt = null;
		ResultSet rset= null;
		try {
			// The cutoff is measured from the moment of each call, so tables handled later in a
			// run get slightly later cutoffs.
			Timestamp sysTimeStamp = new Timestamp(new Date().getTime());

			int summaryLevel = statTable.getSummaryLevel();
			String summaryLevelStr = StatisticsTable.getLevelString(summaryLevel);

			//check if this is external purge table (based on the summary level) and return external purge date
			if (checkIfExternalPurge(statTable,summaryLevelStr)) {
				// External purge tables return here, skipping the baseline and parameter lookups;
				// with the default of 30 the cutoff is 30 days before now.
				Timestamp untilDate = DateUtil.DecreaseDays(sysTimeStamp, externalPurgeNumOfDays);
				return untilDate;
			}

			String technology = statTable.getTechnology();
			// The normalized technology is used only by the instance 0 lookup in getTimeToKeep.
			technology = StsSummaryStatement.handleSmartlinkTechnology(technology);
			String partitionLevel = StatisticsTable.getPartitionLevel(summaryLevel);
			// A level with no partition level mapping stops the purge of this table with an
			// InfraException.
			if(partitionLevel== null)
				throw new InfraException(null, "Found unknown partition level:"+partitionLevel
						+" in purge information");
			pstmt = conn.prepareStatement(BASELINE_INFO);
			pstmt.setString(1, summaryLevelStr);
			rset = pstmt.executeQuery();
			Timestamp baselineSaveUntil = null;
			if(rset.next()) {
				// get the maximum time to keep for this type of summary level.
				int time = rset.getInt(1);
				// For example, a largest baseline time to keep of 10 at level "W" gives a date 10
				// weeks before now.
				baselineSaveUntil = getBaseLineTime(time,summaryLevelStr);
			}
			pstmt. close();
			int timeToKeep = 0;

			// When no parameter row exists, getTimeToKeep returns 999, so the cutoff lies 999
			// days, weeks or months back.
			timeToKeep = getTimeToKeep(instance, summaryLevel, technology);

			Timestamp purgeSaveUntil;
			// The unit comes from the partition level, not the summary level: partition level "D"
			// with a time to keep of 90 gives 90 days before now.
			if(partitionLevel.equals("D"))
				purgeSaveUntil = DateUtil.DecreaseDays(sysTimeStamp,timeToKeep);
			else if(partitionLevel.equals("W"))
				purgeSaveUntil = DateUtil.DecreaseWeeks(sysTimeStamp,timeToKeep);
			else if(partitionLevel.equals("M"))
				purgeSaveUntil = DateUtil.minusMonthsTimeStamp(sysTimeStamp,timeToKeep);
			else
				throw new InfraException(null, "Found unknown partition level:"+partitionLevel
						+" in purge information");

			// The earlier date wins so the longer retention applies: a 10-week baseline against a
			// 30-day purge setting keeps 70 days of data; on equal dates the purge date is
			// returned.
			if(baselineSaveUntil != null &&  (baselineSaveUntil.before(purgeSaveUntil)))
				return baselineSaveUntil;
			else
				return purgeSaveUntil;

		} finally {
			if (pstmt != null) {pstmt.close();}
		}
	}

	/**
	 *
	 * DESCRIPTION: <BR>
	 * handle sql call to purge
	 * @throws Exception Object
	 */
	public void purgeHandler() throws PurgeException, ConnectionPoolException, Exception{
		// handle purging - Seperate SQL Code
		// if Oracle
		if(m_cm.getPoolType("pw").equals("oracle")){
			// Pool types other than "oracle" and "mssql" fall through both branches and nothing is
			// purged.
			if(m_cm.isUsingPartitions("pw", null))
				purgePartitionedTables();
			else
				purgeNonPartitionedTables();
		}
		// else if SQL Server
		else if(m_cm.getPoolType("pw").equals("mssql")){
			purgeTablesForSQLServer();
		}
	}

	/**
	 *
	 * DESCRIPTION: <BR>
	 * handle sql call to purge for SQL Server.
	 * @throws Exception Object
	 */
	public void purgeTablesForSQLServer() throws Exception {
		// Umbrella job for the whole run, finished on success or skip and marked failed in the
		// catch.
		JobHistory dummyJh=null;
		logger.fine("Starting Purge process....");
		String tableName = "";
		CallableStatement callStmt = null;
		Statement stmt = null;
		Statement getLock = null;
		try{
			// With manual commit, each table's lock and delete commit together, and finally
			// restores autocommit.
			m_con.setAutoCommit(false);

			// Get the collector instances from the registry;
			Document doc = SchedulerInstancesManager.getInstances("PW", "PW", m_alarmId);
			dummyJh = m_jobGroup.getNewJobHistory(0, "PURGE HANDLER");

			DdmlFilesReader dfr = null;
			dfr = DdmlFilesReader.getInstance("pw");
			// get all statistic tables from this helper
			HashMap<String, Table> statisticsAndSummaryTables =  dfr.getStatAndSummaryTables();
			Collection<Table> c = statisticsAndSummaryTables.values();
			Iterator<Table> statTablesIterator = c.iterator();

			// One interval for instance 0 decides for every table at once; -1 skips the whole run.
			int instanceInterval = SchedulerInstancesManager.getInstanceIntervalForSQLServer(doc,0);
			if(instanceInterval != -1 && (m_totalRuns+1) % (instanceInterval) == 0)
			{
			if(m_cm.isUsingPartitions("pw", null)){
				// call the purge stored procedure
				callStmt = m_con.prepareCall("{call sts_purge_tables(?,?,?,?,?,?,?,?)}");
				getLock = m_con.createStatement();

				while (statTablesIterator.hasNext()) {
					// The cast assumes every value from getStatAndSummaryTables is a
					// StatisticsTable; a ClassCastException would reach the catch and roll back.
					StatisticsTable statTable = (StatisticsTable) statTablesIterator.next();
					tableName = statTable.getName();

					errorInformationProps.put("Table name is : ", tableName);
					jh = m_jobGroup.getNewJobHistory(0, tableName);
					// Instance 0 makes getTimeToKeep look up retention by technology and summary
					// level.
					Timestamp saveUntil = getUntilTime(m_con, 0, statTable);
					errorInformationProps.put("Save data until the date : ", saveUntil);
					// WHERE 1=2 returns no rows but takes an exclusive table lock inside the open
					// transaction, held until the commit after the procedure call.
					getLock.execute("SELECT TOP 1 * FROM "+ tableName + " WITH(TABLOCKX) WHERE 1=2 ");
					// Only the table name, file group name and cutoff change per table; the other
					// positions get fixed -1, "true" or null values.
					callStmt.setString(1, tableName);
					callStmt.setInt(2,-1);
					callStmt.setString(3, "true");
					callStmt.setString(4, StsPurge.getFileGroupName());
					callStmt.setTimestamp(5, null);
					callStmt.setTimestamp(6, null);
					callStmt.setInt(7,-1);
					callStmt.setTimestamp(8, saveUntil);

					callStmt.execute();

					if(jh.getJobStatus() != 1)
						jh.finishJob();
					// Committing per table means tables already done stay purged when a later one
					// fails, since the rollback in the catch only undoes the current table's
					// uncommitted work.
					m_con.commit();
				}
			} else {
				stmt = m_con.createStatement();

				// delete the old rows from each table
				while (statTablesIterator.hasNext()) {
					StatisticsTable statTable = (StatisticsTable) statTablesIterator.next();
					tableName = statTable.getName();
					errorInformationProps.put("Table name is : ", tableName);
					jh = m_jobGroup.getNewJobHistory(0, tableName);
					Timestamp saveUntil = getUntilTime(m_con, 0, statTable);
					errorInformationProps.put("Save data until the date : ", saveUntil);

					// The cutoff is written as a literal in Timestamp.toString form, yyyy-mm-dd
					// hh:mm:ss.fffffffff, against the column named by the table shortcut plus
					// "_TIMESTAMP".
					stmt.execute("delete from "+ tableName + " where " + statTable.getShortcut() + "_TIMESTAMP < '" + saveUntil +"'");

					if(jh.getJobStatus() != 1)
						jh.finishJob();
					m_con.commit();
				}
			}

			dummyJh.finishJob();
			} else {
				logger.log(Level.CONFIG, "-1", "Skipping purge because it is either disabled or not scheduled for now.", null);
				dummyJh.finishJob();
			}
		} catch(Exception e){
			// The first failure ends the loop; the log names the last table reached with instance
			// 0, and both job records are marked failed before the rollback.
			logger.log(Level.SEVERE, "2000323", null,
					   new Object[] { tableName, new Integer(0) }, e);
			if(jh != null)
				jh.updateJobFailed(e.getMessage());
			if(dummyJh != null)
				dummyJh.updateJobFailed(e.getMessage());

			m_con.rollback();

		} finally {
			// Runs after success or failure, so statements are closed and autocommit is back on
			// for the caller's next use of m_con.
			if(callStmt != null) callStmt.close();
			if(stmt != null) stmt.close();
			if(getLock != null) getLock.close();
			m_con.setAutoCommit(true);
		}
	}

	/**
	 *
	 * DESCRIPTION: <BR>
	 * handle sql call to purge for partitioned oracle.
	 */
	public void purgePartitionedTables()
	{
		Timestamp pStartDate = null;
		String tableName = null;
		int instance = 0;
		int partitionsDropped = 0;
		Statement stmtTables= null;
		ResultSet rsetTables= null;
		PreparedStatement pstmtNames=null;
		ResultSet rsetPartitions = null;
		JobHistory dummyJh=null;
		StatisticsTable statTable = null;

		try
		{
			logger.fine("Starting Purge process....");
			m_con.setAutoCommit(false);

			stmtTables = m_con.createStatement();

			// pstmtNames is prepared once and reused for every table's partition lookup.
			rsetTables = stmtTables.executeQuery(GET_TABLES);
			pstmtNames = m_con.prepareStatement(GET_PARTITIONS);

			// Get the collector instances from the registry;
			Document doc = SchedulerInstancesManager.getInstances("PW", "PW", m_alarmId);

			dummyJh = m_jobGroup.getNewJobHistory(0, "PURGE HANDLER");

			while(rsetTables.next())
			{
				// Reset per table, so the job's processed count is the number of partitions
				// dropped for that table alone.
				partitionsDropped=0;
				instance = rsetTables.getInt(1);

				// Looked up for each row, so an instance with several tables repeats the same
				// scheduling decision for each of them.
				int instanceInterval = SchedulerInstancesManager.getInstanceInterval(doc,instance);

				if(instanceInterval != -1 && (m_totalRuns +1) % (instanceInterval) == 0){
					errorInformationProps.put("Instance is : ", new Integer(instance));
					tableName = rsetTables.getString(2);
					// A table missing from the definitions is logged at CONFIG and skipped; a
					// found table is then cast to StatisticsTable.
					Table tab = m_ddmlReader.getTable(tableName, false);
					if (tab == null) {
						logger.log(Level.CONFIG, "2000325", new String [] {tableName});
						continue;
					}
					logger.fine("purge table " + tableName + " instance " + instance);
					statTable = (StatisticsTable)tab;
					errorInformationProps.put("Table name is : ", tableName);
					jh = m_jobGroup.getNewJobHistory(instance, tableName);
					Timestamp saveUntil = getUntilTime(m_con, instance, statTable);
					errorInformationProps.put("Save data until the date : ", saveUntil);

					// get the partitions for this instance --- pss_partition.
					rsetPartitions = PurgeUtilities.getPartitionList(pstmtNames, tableName, instance, saveUntil);
					// partitions are dropped by the PartitionHandler
					PartitionHandler pHandler = PartitionHandler.handlerFactory(tab,m_cm.getPoolType("pw"));

					// while there are partitions to purge...
					while(rsetPartitions.next())
					{
						// A failed partition is logged and the job marked failed, but the loop
						// goes on to the next partition, and only successful drops raise the
						// count.
						try
						{
							pStartDate = rsetPartitions.getTimestamp("PWPR_START_TIMESTAMP");
							pHandler.purgePartition(instance, m_con, pStartDate,false);
							partitionsDropped++;
							jh.setRowsProcessed(partitionsDropped);
						} catch(Exception e){
							logger.log(Level.SEVERE, "2000323", null,
									   new Object[] { tableName, new Integer(instance) }, e);
							if(jh != null)
								jh.updateJobFailed(e.getMessage());
						}
					} // end while partitions
				    logErrorProperties(Level.FINER);
				    rsetPartitions.close();
					if(jh.getJobStatus() != 1)
						jh.finishJob();
					// One commit per table, after all of its partitions have been tried.
					m_con.commit();
				} else {
					logger.log(Level.FINE, "-1", "Skipping purge of instance id: " + instance + " because it is either disabled or not scheduled for now.  instance interval: "+instanceInterval+",totalRuns: "+m_totalRuns, null);
				}
			} // end while

			dummyJh.finishJob();
			rsetTables.close();
			stmtTables.close();
			pstmtNames.close();
			logger.log(Level.FINE, "-1", "The process purge ended succesfully", null);

		} catch (Exception e)
		{
			// handle db failure
			logger.log(Level.SEVERE, "2000323", null,
					   new Object[] { tableName, new Integer(instance) }, e);
			//In case of an exception in the above try block
			//we need to make sure we close open statement and resultset.
			try {
				if(rsetPartitions != null)
					rsetPartitions.close();
				if(pstmtNames != null)
					pstmtNames.close();
				if(stmtTables != null)
					stmtTables.close();
				if(jh != null)
					jh.updateJobFailed(e.getMessage());
				if(dummyJh != null)
					dummyJh.updateJobFailed(e.getMessage());
				m_con.commit();
		    } catch(Exception e1){
		    	logger.log(Level.SEVERE, "2000309", null, null, e1);
		    }
		   logErrorProperties(Level.CONFIG);
		}
	}

	/**
	 * Deletes old rows table by table for Oracle without partitions, with per-table failures
	 * isolated so the loop continues.
	 */
	public void purgeNonPartitionedTables()
	{
		String tableName = null;
		int instance = 0;
		Statement stmtTables= null;
		ResultSet rsetTables= null;
		TimeRangeTableManager trtm=null;
		JobHistory dummyJh=null;
		StatisticsTable statTable = null;
		String whereClause = null;

		try
		{
			logger.fine("Starting Purge process....");
			m_con.setAutoCommit(false);

			stmtTables = m_con.createStatement();

			rsetTables = stmtTables.executeQuery(GET_TABLES_TO_PURGE);

			// Get the collector instances from the registry;
			Document doc = SchedulerInstancesManager.getInstances("PW", "PW", m_alarmId);

			dummyJh = m_jobGroup.getNewJobHistory(0, "PURGE HANDLER");

			while(rsetTables.next())
			{
				instance = rsetTables.getInt(1);
				int instanceInterval = SchedulerInstancesManager.getInstanceInterval(doc,instance);
				// Same scheduling test as the other paths, applied per instance from the table
				// range rows.
				if(instanceInterval != -1 && (m_totalRuns+1) % (instanceInterval) == 0){
					tableName = rsetTables.getString(2);
					// Passing true to getTable differs from the partitioned path, and the result
					// is cast straight to StatisticsTable.
					statTable = (StatisticsTable)m_ddmlReader.getTable(tableName,true);
					Timestamp dataStartTime = rsetTables.getTimestamp(3);

					Timestamp saveUntil = getUntilTime(m_con, instance, statTable);

					// A table is skipped when no start time is recorded or its data starts after
					// the cutoff; data starting 10 days ago against a cutoff 30 days ago is
					// skipped, and an equal start is purged.
					if (dataStartTime == null || (dataStartTime.after(saveUntil))) {
						//skip purging since there is no data or it is after the purge date.
						continue;  //go to next table in the list
					}

					errorInformationProps.put("Table name is : ", tableName);
					errorInformationProps.put("Save data until the date : ", saveUntil);
					errorInformationProps.put("Instance is : ", new Integer(instance));
					jh = m_jobGroup.getNewJobHistory(instance, tableName);
					// Created per table and used after the delete to refresh the table's recorded
					// start time.
					trtm = new TimeRangeTableManager(m_con,instance,tableName,statTable.getSummaryLevel());
					try {
						// Characters 3 to 6 of the name form the column prefix:
						// PS_PWPR_PARTITION_RANGE gives PWPR. A name shorter than seven characters
						// throws here and is caught below.
						String tablePrefix  = tableName.substring(3,7);

						// Environment tables, and summaries whose parent is an environment table,
						// are filtered by timestamp only; other tables also match the instance id,
						// written as a literal while the cutoff is bound to the placeholder.
						if (statTable instanceof EnvironmentTable)
							whereClause = tablePrefix + "_TIMESTAMP < ? ";
						else if (statTable instanceof SummaryTable) {
							Table t = ((SummaryTable)statTable).getParentTable();
							if (t instanceof EnvironmentTable)
								whereClause = tablePrefix + "_TIMESTAMP < ? ";
							else
								whereClause = tablePrefix + "_PWII_INSTANCE_ID=" + instance + " AND " + tablePrefix + "_TIMESTAMP < ? ";
						}
						else
							whereClause = tablePrefix + "_PWII_INSTANCE_ID=" + instance + " AND " + tablePrefix + "_TIMESTAMP < ? ";
						// DeleteChunk receives the cutoff, the instance column name and a chunk
						// size of 10000 rows, and returns the number of rows deleted.
						int CHUNK_SIZE = 10000;
						int rows = DeleteChunk.deleteInChunksByTimestamp(m_con, m_cm.getPoolType("pw"), tableName, whereClause, tablePrefix + "_PWII_INSTANCE_ID", CHUNK_SIZE, saveUntil);

						jh.setRowsProcessed(rows);
						// Runs only after a successful delete, so a failed table keeps its old
						// start time.
						trtm.updateMinStartTime(tablePrefix);
						jh.finishJob();
						errorInformationProps.put("rows:", new Integer(rows));
					} catch (Exception e) {
						if(jh != null)
							jh.updateJobFailed("Purge for table:"+tableName+","+instance+" failed: "+e.getMessage());
						logger.log(Level.SEVERE, "2000323", null, new Object [] {tableName, new Integer(instance)},e);
					}
					logErrorProperties(Level.FINER);
					// Runs whether the delete succeeded or failed.
					trtm.clearStatement();
				}else {
					logger.log(Level.FINE, "-1", "Skipping purge of instance id: " + instance +
							   " because it is either disabled or not scheduled for now.  " +
							   "instance interval: "+instanceInterval+",totalRuns: "+m_totalRuns, null);
				}
			} // end while

			dummyJh.finishJob();
			rsetTables.close();
			stmtTables.close();
			// The run's remaining uncommitted work is committed once, after all tables, before
			// autocommit is restored.
			m_con.commit();
			m_con.setAutoCommit(true);
			logger.log(Level.FINE, "-1", "The process purge ended succesfully", null);

		} catch (Exception e)
		{
			// handle db failure
			logger.log(Level.SEVERE, "2000323",null,
					     new Object[]{ tableName, new Integer(instance)}, e);
			//In case of an exception in the above try block
			//we need to make sure we close open statement and resultset.
			try
			{
				// Closes the table statement, fails the umbrella job and commits, so deletions
				// made before the error are kept.
				if(stmtTables != null)
					stmtTables.close();
				if(dummyJh != null)
					dummyJh.updateJobFailed(e.getMessage());
				m_con.commit();
				m_con.setAutoCommit(true);
			}
	    	catch(Exception e1)
	    		{
	    			logger.log(Level.SEVERE, "2000309", null, null, e1);
	    		}
			logErrorProperties(Level.CONFIG);
		}
	}

	/**
	 * Starts from 999 and overwrites it with each returned PARAM_VALUE, so the last row wins and
	 * 999 comes back when nothing is found. A non-numeric value makes parseInt throw out through
	 * getUntilTime to the caller's catch.
	 */
	protected static int getTimeToKeep(int instance, int summaryLevel, String technology) throws PssInternalException {
		Document response = null;
		int timeToKeep = 999;
		if (instance != 0) {
			HashMap<String, String> parameters = new HashMap<String, String>();

			String replaceStr = new String();

			// The instance id and numeric summary level are spliced into the predefined query text
			// through the ~conditions~ placeholder.
			replaceStr =" AND INCE_ID = "+
						instance+
						" AND PWPI_SUMMARY_LEVEL= '"+
						summaryLevel+
					"' ";

			parameters.put("~conditions~",replaceStr);

			QueriesBuilder qb1 = new QueriesBuilder("pw", true);
	        qb1.addPreDefinedRequest("222", "select_purge_parameters", null, null, "ps_pw_predefined_queries.xml", null, parameters ,null);

			response = qb1.runRequestInFocal();
            // The message given here is the one used when the response reports an error at any
            // level.
            XmlAnswer.checkNoErrorAllLevels(response.getRootElement(), "Cannot get parameters for purge process");
			Element rowset = response.getRootElement().getChild("rowset");
			List<Element> rows = XmlUtility.getChildren(rowset, "row");
			ListIterator<Element> iter = rows.listIterator();
			while(iter.hasNext())
			{
				Element currRow = iter.next();
				timeToKeep =  Integer.parseInt(currRow.getChildText("PARAM_VALUE"));
			}

			//if timeToKeep is still 999 no purge parameters were found for the instance,
			//so look them up by the customer instance id and summary level.

			if (timeToKeep == 999) {
				parameters = new HashMap<String, String>();

				replaceStr = new String();

				replaceStr =" AND PWCE_ID = "+
							instance+
							" AND PWPI_SUMMARY_LEVEL= '"+
							summaryLevel+
						"' ";

				parameters.put("~conditions~",replaceStr);

				qb1 = new QueriesBuilder("pw", true);
				qb1.addPreDefinedRequest("222", "select_purge_parameters_for_customer_instances", null, null, "ps_pw_predefined_queries.xml", null, parameters ,null);

				response = qb1.runRequestInFocal();
				XmlAnswer.checkNoErrorAllLevels(response.getRootElement(), "Cannot get parameters for purge process");
				rowset = response.getRootElement().getChild("rowset");
				rows = XmlUtility.getChildren(rowset, "row");
				ListIterator<Element> iter1 = rows.listIterator();
				while(iter1.hasNext())
				{
					Element currRow = iter1.next();
					timeToKeep =  Integer.parseInt(currRow.getChildText("PARAM_VALUE"));
				}
			}

		} else {
			// Instance 0 has no per-instance parameters, so retention is looked up by technology
			// and summary level, bound as variables.
			List<BindVariable> vars = new ArrayList<BindVariable>();
			vars.add(new BindVariable(1, technology, "string"));
			vars.add(new BindVariable(2, Integer.toString(summaryLevel),"INTEGER"));

			QueriesBuilder qb1 = new QueriesBuilder("pw", true);
	        qb1.addPreDefinedRequest("222", "select_purge_tech_parameters_no_instance", null, null, "ps_pw_predefined_queries.xml", null, null ,vars);

			response = qb1.runRequestInFocal();
            XmlAnswer.checkNoErrorAllLevels(response.getRootElement(), "Cannot get parameters for purge process");
			Element rowset = response.getRootElement().getChild("rowset");
			List<Element> rows = XmlUtility.getChildren(rowset, "row");
			ListIterator<Element> iter = rows.listIterator();

			while(iter.hasNext())
			{
				Element currRow = iter.next();
				timeToKeep =  Integer.parseInt(currRow.getChildText("PARAM_VALUE"));
			}

			logger.fine("get time to keep by technology " + technology + " level " + summaryLevel + " is " + timeToKeep);

		}
		return timeToKeep;
	}

}
