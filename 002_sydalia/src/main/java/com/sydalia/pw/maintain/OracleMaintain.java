/*
 * Carries out Oracle maintenance for the "pw" pool. It gathers optimizer statistics through
 * dbms_stats, rebuilds unusable indexes, recompiles invalid views, brings the
 * PS_PWPR_PARTITION_RANGE table back in line with the data dictionary, and drops old partitions of
 * the job-history table. Most operations log each unit of work as a JobHistory from the inherited
 * job group and commit after each unit, so a later failure leaves earlier results recorded. The
 * partition flag comes from casting the connection to ConnectionTimestamp, and it picks
 * per-partition or per-table paths. The partition-statistics queries read PS_PWPR_PARTITION_RANGE,
 * which fixPartitionRange keeps in step with the dictionary.
 */
package com.sydalia.pw.maintain;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DateUtil;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.FreeTable;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.ddml.tables.Tables;
import com.sydalia.shared.partition.NonStatTablePartitionHandler;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.partition.PartitionOracle;
import com.sydalia.shared.partition.SinglePartitionList;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Oracle form of MaintainDB. It relies on the inherited m_con, m_jobGroup, m_jh, m_logger and
 * m_errorMsg, so the methods that use m_con all act on the connection passed to the constructor.
 */
public class OracleMaintain extends MaintainDB {

	/******** Deletion of partitioned data:Start ***************/
	
	/**
	 * Retrieves the list of partition names from a table
	 */
	private static final String GET_PARTITIONS_TO_DELETE = "SELECT " +
			"PARTITION_NAME " +
			"FROM USER_TAB_PARTITIONS " +
			"WHERE TABLE_NAME = ?";
	
	/**
	 * Only the length of this prefix is used: deleteJobHistoryPartitionedData cuts that many
	 * leading characters off each partition name before parsing the rest as a date. Its characters
	 * are never compared against the name.
	 */
	private static final String PARTITION_NAME_PREFIX_PATTERN="XXXX_";
	

	
	/******** Deletion of partitioned data:End ***************/
	
	/******** Partition Statistics:Start ***************/
	
	/**
	 * Retrieves the list of partitions for which statistics needs to be gathered.<br>
	 * This is done based on the last partition of each statistics summarization tables.
	 */
	private static final String GET_PARTITIONS_FOR_STATS_ESTIMATION = "SELECT DISTINCT TABLE_NAME, PWPR_PARTITION_NAME PARTITION_NAME " +
			"from (SELECT TABLE_NAME, MAX(PWPR_END_TIMESTAMP) END_TIMESTAMP " +
			"FROM USER_TAB_PARTITIONS, PS_PWPR_PARTITION_RANGE " +
			"WHERE TABLE_NAME = PWPR_TABLE_NAME " +
			"AND PARTITION_NAME = PWPR_PARTITION_NAME " +
			"AND PWPR_SUMMARY_LEVEL NOT IN (10) " +
			"GROUP BY TABLE_NAME) t2, PS_PWPR_PARTITION_RANGE " +
			"WHERE t2.TABLE_NAME = PWPR_TABLE_NAME " +
			"AND t2.END_TIMESTAMP = PWPR_END_TIMESTAMP";
	
	/**
	 * Retrieves the list of partitions for which statistics needs to be gathered.<br>
	 * This is done based on the daily partitions that were not analyzed yet.
	 */
	private static final String GET_DAILY_PARTITIONS_FOR_STATS_ESTIMATION = "SELECT DISTINCT TABLE_NAME, PARTITION_NAME   " +
			"FROM USER_TAB_PARTITIONS, PS_PWPR_PARTITION_RANGE  " + 
			"WHERE TABLE_NAME = PWPR_TABLE_NAME  " + 
			"AND PARTITION_NAME = PWPR_PARTITION_NAME  " + 
			"AND PWPR_SUMMARY_LEVEL = 10 AND LAST_ANALYZED IS NULL  " + 
			"AND PWPR_START_TIMESTAMP < SYSDATE - 1";
	

	/**
	 * Retrieves a list of subpartitions for the passed in partition
	 */
	private static final String GET_SUBPARTITIONS = "SELECT SUBPARTITION_NAME " +
			"FROM USER_TAB_SUBPARTITIONS " +
			"WHERE PARTITION_NAME = ? " +
			"AND TABLE_NAME = ?";
	
	/******** Partition Statistics:End***********/

	
	/**
	 * 
	 * Create an instance of <code>OracleMaintain</code> using a passed
	 * in connection. 
	 * 
	 * @param con  		the connection to change.
	 * @param jobGroup 	the group of jobs that this maintain is a part of
	 */
	public OracleMaintain(Connection con, JobGroup jobGroup)
	{
		super(con, jobGroup);
		
		Statement stmt = null;
		
		try
		{
			stmt = con.createStatement();
			// Sets '.' as the decimal separator and ',' as the group separator for the rest of
			// this session, so numbers that later statements on this connection convert to or from
			// text use '.' for decimals.
			stmt.execute("alter session set NLS_NUMERIC_CHARACTERS ='.,'");
			stmt.close();
		}
		catch (SQLException sqle)
		{
			// A failure here is only logged. The object is still built, and the session keeps
			// whatever numeric format it had before.
			m_logger.log(Level.SEVERE, sqle.getMessage());
			
			if (stmt != null)
				try { stmt.close(); } catch (Exception e) {}
		} 
	}
	
	

	
	/**
	 * Analyze PW tables.
	 * @throws PssInternalException 
	 * 
	 */
	public void analayzeTables() throws SQLException, PssInternalException
	{
		Table table;
		boolean isPartition;
		DdmlFilesReader dreader;
		Tables tables;
		ConnectionManager dm = ConnectionManager.getInstance();
		// The pool's user name is passed as ownname to dbms_stats, so statistics are gathered for
		// that schema's tables.
		String userName = dm.getPoolUserName("pw");
		
	
		// The connection must be a ConnectionTimestamp, or this cast throws ClassCastException
		// before any work starts.
		isPartition = ((ConnectionTimestamp)m_con).isUsingPartitions();
		
		if (isPartition) {
			// With partitions in use, the statistics tables get partition-level statistics here,
			// only for their latest partitions. That is why the loop below skips StatisticsTable
			// entries on this path.
			estimateStatisticsForPartition(m_con, userName);
		}
		
		dreader = DdmlFilesReader.getInstance("pw");
		tables = dreader.getTables();
		// Walks every table the "pw" DDML reader knows and runs a full gather on each one the
		// checks below let through. One table's failure is logged inside
		// computeStatisticsForTable, and the loop goes on.
		for (int currentTable = 0; currentTable < tables.getTablesNumber(); currentTable++)
		{
			table = tables.getTable(currentTable);
			
			// free tables are not analyzed
			if(table instanceof FreeTable) {
				// FreeTable entries are skipped on both the partitioned and the non-partitioned
				// path.
				continue;
			}
			if(isPartition) {
				 // On the partitioned path only tables that are not StatisticsTable get a
				 // full-table gather, since their partitions were handled above.
				 if(!(table instanceof StatisticsTable)) {
					 computeStatisticsForTable(table, userName);
				 } 
			} else {
				computeStatisticsForTable(table, userName);
			}
		}
		
	}
	
	/**
	 * Analyze PW daily tables. (Fast ANALYZE of daily Statistics)
	 * @throws PssInternalException 
	 * 
	 */
	public void analayzeDailyStatistics() throws SQLException, PssInternalException
	{
		Table table;
		boolean isPartition;
		ConnectionManager dm = ConnectionManager.getInstance();
		String userName = dm.getPoolUserName("pw");
		
	
		// Same ClassCastException precondition as in analayzeTables.
		isPartition = ((ConnectionTimestamp)m_con).isUsingPartitions();
		
		if (isPartition) {
			// On the partitioned path the daily work is limited to daily partitions never
			// analyzed. The table list from the DDML files is not consulted at all.
			estimateStatisticsForDailyPartition(m_con, userName);
		} else {
		
			DdmlFilesReader dreader = DdmlFilesReader.getInstance("pw");
			Tables tabs = dreader.getTables();
			// Without partitions, only the tables the Tables object marks for daily analysis get a
			// full gather.
			ArrayList<Table> tables = tabs.getAnalyzeDailyTables();
			  
			for (int i=0;i<tables.size();i++) {
				table = tables.get(i);
				computeStatisticsForTable(table, userName);
			}
		}
	}
	
	/**
	 * Compute Statistics For a single table
	 * @param table
	 * @param userName
	 * @throws PssInternalException 
	 */
	public void computeStatisticsForTable(Table table, String userName) throws PssInternalException 
	{
		Statement stmt = null;
		
		try
		{
			String tableName = table.getName(); 
			
			// addJob() decides whether a job-history record is kept. The record is held in the
			// shared m_jh field, so it refers to the last table processed.
			if (addJob())
				m_jh = m_jobGroup.getNewJobHistory(0, tableName, "ESTIMATE STATISTICS");
			
			stmt = m_con.createStatement();
			
			try {
			    // Gathers statistics on the whole table with granularity ALL and cascade TRUE, so
			    // partitions, subpartitions and indexes are covered in one call, using the
			    // automatic sample size and single-bucket histograms on indexed columns.
			    stmt.execute(new StringBuffer().append("{CALL dbms_stats.gather_table_stats(ownname=>'").
								append(userName).append("', tabname=>'").append(tableName).
								append("',method_opt => 'FOR ALL INDEXED COLUMNS SIZE 1', granularity => 'ALL', cascade=>TRUE,ESTIMATE_PERCENT => DBMS_STATS.AUTO_SAMPLE_SIZE )}").toString());
			
				stmt.close();
				
				if (addJob())
					m_jh.finishJob();
				
				// The commit makes the finished job-history entry durable before the next table is
				// processed.
				m_con.commit();
			}
			catch (SQLException sq) 
			{
				// A failed gather is logged and recorded in m_errorMsg and the job history, but
				// not thrown, so analayzeTables goes on to the next table.
				m_logger.log(Level.SEVERE, "2000312", null, new Object[] {tableName}, sq);
				m_errorMsg = new StringBuffer().append("Estimate statistics for:").append(tableName).append(" failed: ").append(sq.getMessage()).toString();
				
				if (addJob())
					m_jh.updateJobFailed(m_errorMsg);
				
				// Committing in the failure branch keeps the "failed" job entry even though the
				// gather did not complete.
				m_con.commit();
				stmt.close();
			}
		}
		catch (SQLException sqle)
		{
			// Reached when creating the statement, creating the job record, or closing in the
			// inner catch fails. That case is wrapped in InfraException and stops the caller's
			// loop.
			m_logger.log(Level.SEVERE, "2000311", null, null, sqle);
			
			if (stmt != null)
				try { stmt.close(); } catch (Exception e) {}
			
			throw new InfraException(sqle, "compute failed");
		}
	}
	
	/**
	 * Rebuilds unusable indexes, either of all tables or only for the jobs tables.
	 * 
	 * @param con  			the connection to use.
	 * @param cm			the connection manager used to get the pool type.
	 * @param rebuildJobs	indicates if the job tables should be rebuilt.
	 */
	public synchronized void rebuildIndexes(Connection con, ConnectionManager cm, boolean rebuildJobs)
	{
		String partitionName = null;
		String tableName = null;
		PartitionHandler ph = null;
		String indexName;
		Statement stmt = null;
		Statement alterStmt = null;
		ResultSet rset = null;
		JobHistory jh = null;

		try
		{
			boolean isPartition = ((ConnectionTimestamp)con).isUsingPartitions();
			
			if (isPartition)
			{
				stmt = con.createStatement();
				// Lists unusable index segments. The third column tags each row: 1 for an index
				// subpartition and 2 for an index partition. The name returned is the
				// (sub)partition name, paired with the table owning the index.
				rset = stmt.executeQuery("select distinct ind.subpartition_name, ind2.table_name, 1 from user_ind_subpartitions ind " + 
										 ", user_indexes ind2 where ind2.index_name = ind.index_name and ind.status = 'UNUSABLE' union all " + 
										 "select distinct ind.partition_name, ind2.table_name, 2 from user_ind_partitions ind, user_indexes ind2 " + 
										 "where ind2.index_name = ind.index_name and ind.status = 'UNUSABLE'");
				DdmlFilesReader dm = DdmlFilesReader.getInstance("pw");
				String dbmsType = cm.getPoolType("pw");
				while (rset.next())
				{
					try
					{	
						// Each row gets its own job record, so one failing rebuild is tracked
						// separately from the others.
						jh = m_jobGroup.getNewJobHistory(-1, "N/A", "Rebuild indexes");
						
						partitionName = rset.getString(1);
						tableName = rset.getString(2);
						// The table is looked up in the "pw" DDML definitions so that
						// handlerFactory can choose a handler matching both the table and the
						// pool's DBMS type.
						Table table = dm.getTable(tableName, true);
						ph = PartitionHandler.handlerFactory(table, dbmsType);
						
						boolean isSub = (rset.getInt(3) == 1);
						
						jh.setTableName(tableName);
						boolean success = true;
						if (isSub) {
							// For a subpartition row the name is passed as the third argument with
							// the partition argument null; partition rows do the reverse.
							success = ph.rebuildIndexes(con, null, partitionName);
						} else {
							success = ph.rebuildIndexes(con, partitionName, null);
						}
						
						// The rebuild result comes from the handler's boolean. Only on true is the
						// job marked finished and the work committed.
						if (success)
						{
							jh.setRowsProcessed(1);
							jh.setErrorMessage(new StringBuffer().append("Rebuild indexes of table ").append(tableName).append(" on partition ").append(partitionName).append(" needed and completed").toString());
							jh.finishJob();
							con.commit();
						}
						else
							jh.updateJobFailed(new StringBuffer().append("Rebuild indexes of table ").append(tableName).append(" on partition ").append(partitionName).append(" failed").toString());
					}
					catch (SQLException sqle2)
					{
						// This catch sits inside the loop, so an SQLException on one row is logged
						// and recorded, and the remaining unusable segments are still tried.
						m_logger.log(Level.SEVERE, "2000314", null, new Object[] {tableName, partitionName}, sqle2);
						
						if (jh != null)
							jh.updateJobFailed(new StringBuffer().append("Rebuild indexes of table ").append(tableName).append(" on partition ").append(partitionName).append(" failed").toString());
					}
				}
				
				rset.close();
				stmt.close();
				rset = null;
				stmt = null;
			}
			else
			{
				// Without partitions, every unusable index in the schema is rebuilt whole with
				// ALTER INDEX ... REBUILD, one statement per index.
				indexName = null;
				
				stmt = con.createStatement();
				rset = stmt.executeQuery("SELECT INDEX_NAME FROM USER_INDEXES WHERE STATUS = 'UNUSABLE'");
				
				while (rset.next())
				{			
					try
					{
						jh = m_jobGroup.getNewJobHistory(-1, "N/A", "Rebuild indexes");
						
						indexName = rset.getString(1);
						alterStmt = con.createStatement();
						
						jh.setTableName(indexName);
						// The index name is read from USER_INDEXES and concatenated straight into
						// the DDL.
						alterStmt.execute(new StringBuffer().append("ALTER INDEX ").append(indexName).append(" REBUILD").toString());
						
						jh.setRowsProcessed(1);
						jh.setErrorMessage(new StringBuffer().append("Rebuild of index ").append(indexName).append(" needed and completed").toString());
						jh.setStatus(2);
						jh.finishJob();
						con.commit();
						alterStmt.close();
					}
					catch (SQLException sqle2)
					{
						m_logger.log(Level.SEVERE, "2000345", null, new Object[] {indexName}, sqle2);
						
						if (alterStmt != null)
							alterStmt.close();
						
						if (jh != null)
							jh.updateJobFailed(new StringBuffer().append("Rebuild of index ").append(indexName).append(" failed").toString());
					}
				}
				
				rset.close();
				stmt.close();
				rset = null;
				stmt = null;
			}
			
			// Runs after either path and looks only at non-partitioned unusable indexes, which the
			// partitioned branch above never queries.
			if (rebuildJobs)
			{
				indexName = null;
				
				stmt = con.createStatement();
				rset = stmt.executeQuery("SELECT INDEX_NAME FROM USER_INDEXES WHERE PARTITIONED = 'NO' AND STATUS = 'UNUSABLE'");
				
				while (rset.next())
				{			
					try
					{
						jh = m_jobGroup.getNewJobHistory(-1, "N/A", "Rebuild indexes");
						
						indexName = rset.getString(1);
						alterStmt = con.createStatement();
						
						jh.setTableName(indexName);
						alterStmt.execute(new StringBuffer().append("ALTER INDEX ").append(indexName).append(" REBUILD").toString());
						
						jh.setRowsProcessed(1);
						jh.setErrorMessage(new StringBuffer().append("Rebuild of index ").append(indexName).append(" needed and completed").toString());
						jh.setStatus(2);
						jh.finishJob();
						con.commit();
						alterStmt.close();
					}
					catch (SQLException sqle2)
					{
						m_logger.log(Level.SEVERE, "2000345", null, new Object[] {indexName}, sqle2);
						
						if (alterStmt != null)
							alterStmt.close();
						
						if (jh != null)
							jh.updateJobFailed(new StringBuffer().append("Rebuild of index ").append(indexName).append(" failed").toString());
					}
				}
				
				rset.close();
				stmt.close();
				rset = null;
				stmt = null;
			}
		}
		catch (Exception e)
		{
			// Any exception not caught per row, such as a failing list query or a
			// ClassCastException from the cast, is logged and not rethrown. The finally block then
			// closes the outer statement and result set.
			m_logger.log(Level.SEVERE, "2000313", null, null, e);
		}
		finally
		{
			closeStatementAndResultSet(stmt, rset);
		}
	}
	
	
	/**
	 * Analyze the statistics of the daily partitions that were not analyzed yet<br>
	 * This is done partition by partition, including their subpartitions.
	 * 
	 * @param con  	  the current connection
	 */
	private void estimateStatisticsForDailyPartition(Connection con, String userName) throws PssInternalException
	{
		String tableName = null;
		String partitionName = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		Statement estimateStmt = null;
		ResultSet rset = null;
		JobHistory jh = null;
		
		try
		{
			
			stmt = con.createStatement();
			// Selects daily (summary level 10) partitions that have never been analyzed and whose
			// range started more than one day before the current database time. A partition
			// started only hours ago is therefore left for a later run.
			rset = stmt.executeQuery(GET_DAILY_PARTITIONS_FOR_STATS_ESTIMATION);
			// The subpartition query is prepared once and rebound for each partition row inside
			// the loop.
			pstmt = con.prepareStatement(GET_SUBPARTITIONS);
			estimateStmt = con.createStatement();
			
			while (rset.next())
			{
				try
				{
					tableName = rset.getString(1);
					partitionName = rset.getString(2);
					
					// Each partition gets its own job record, so per-partition success or failure
					// appears separately in the job history.
					jh = m_jobGroup.getNewJobHistory(-1, tableName, "ESTIMATE PARTITIONS "+
							"STATISTICS");
					jh.setTableName(tableName);
						
						// First gathers with granularity PARTITION for the named partition, then
						// the loop below gathers each of its subpartitions with granularity
						// SUBPARTITION. Both calls use cascade TRUE, so indexes are included.
						estimateStmt.execute(new StringBuffer().append("{CALL dbms_stats.gather_table_stats(ownname=>'").append(userName).
														append("', tabname=>'").append(tableName).
														append("', partname=>'").append(partitionName).					
														append("', method_opt=>'FOR ALL INDEXED COLUMNS SIZE 1', granularity=>'PARTITION', ").
														append("cascade=>TRUE, estimate_percent=>dbms_stats.auto_sample_size )}").toString());
					
						// Parameter 1 is the partition and parameter 2 the table, matching the
						// placeholder order in GET_SUBPARTITIONS.
						pstmt.clearParameters();
						pstmt.setString(1, partitionName);
						pstmt.setString(2, tableName);
						ResultSet subPartSet = pstmt.executeQuery();
						while (subPartSet.next())
						{
							String subPartName = subPartSet.getString(1);
							estimateStmt.execute(new StringBuffer().append("{CALL dbms_stats.gather_table_stats(ownname=>'").append(userName).
									append("', tabname=>'").append(tableName).
									append("', partname=>'").append(subPartName).					
									append("', method_opt=>'FOR ALL INDEXED COLUMNS SIZE 1', granularity=>'SUBPARTITION', ").
									append("cascade=>TRUE, estimate_percent=>dbms_stats.auto_sample_size )}").toString());
						}
						subPartSet.close();
					
					jh.setRowsProcessed(1);
					jh.setErrorMessage(new StringBuffer().append("Estimate statistics of table ").append(tableName).append(" on partition ").append(partitionName).append(" completed.").toString());
					jh.finishJob();
					con.commit();
				}
				catch (SQLException sq) 
				{
					m_logger.log(Level.SEVERE, "2000312", null, new Object[] {tableName}, sq);
					
					if (jh != null)
						jh.updateJobFailed(new StringBuffer().append("Estimate statistics for the partition:").append(partitionName).
								append(" of the table: ").append(tableName).append(" failed: ").append(sq.getMessage()).toString());
					
					con.commit();
				}
			}
		}
		catch (SQLException sqle)
		{
			// Reached when the list query or statement setup fails. jh is still null unless a
			// partition row had already been started.
			m_logger.log(Level.SEVERE, "2000311", null, null, sqle);
			if (jh != null)
				jh.updateJobFailed(new StringBuffer().append("Estimate statistics for the partiton: ").append(partitionName).append(" of the table: ").append(tableName).append(" failed: ").append(sqle.getMessage()).toString());
			
		}
		finally
		{
			if (stmt != null)
				try { stmt.close(); } catch (Exception e) {}
			if (rset != null)
				try { rset.close(); } catch (Exception e) {}
			if (estimateStmt != null)
				try { estimateStmt.close(); } catch (Exception e) {}
			if (pstmt != null)
				try { pstmt.close(); } catch (Exception e) {}
		}
	}
	
	
	/**
	 * Analyze the partitions statistics of the summarization tables<br>
	 * This is done for the last partition of each table, including its subpartitions.
	 * 
	 * @param con  	  the current connection
	 */
	private void estimateStatisticsForPartition(Connection con, String userName) throws PssInternalException
	{
		String partitionName = null;
		String tableName = null;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		Statement estimateStmt = null;
		ResultSet rset = null;
		JobHistory jh = null;
		
		try
		{
			
			stmt = con.createStatement();
			// For each table, this finds the greatest end timestamp among its non-daily ranges and
			// then returns every range row of that table with that end timestamp. If two
			// partitions share that end time, both are analyzed.
			rset = stmt.executeQuery(GET_PARTITIONS_FOR_STATS_ESTIMATION);
			pstmt = con.prepareStatement(GET_SUBPARTITIONS);
			estimateStmt = con.createStatement();
			
			while (rset.next())
			{
				try
				{
					// The job is created with "N/A" and renamed to the table just below, so a
					// failure while reading the row still leaves a job to mark failed.
					jh = m_jobGroup.getNewJobHistory(-1, "N/A", "ESTIMATE PARTITIONS STATISTICS");
					tableName = rset.getString(1);
					partitionName = rset.getString(2);
					jh.setTableName(tableName);
					
					// Same partition-then-subpartition gather sequence as the daily variant,
					// applied to each table's newest summary partition.
					estimateStmt.execute(new StringBuffer().append("{CALL dbms_stats.gather_table_stats(ownname=>'").append(userName).
													append("', tabname=>'").append(tableName).
													append("', partname=>'").append(partitionName).					
													append("', method_opt=>'FOR ALL INDEXED COLUMNS SIZE 1', granularity=>'PARTITION', ").
													append("cascade=>TRUE, estimate_percent=>dbms_stats.auto_sample_size )}").toString());
					
					pstmt.clearParameters();
					pstmt.setString(1, partitionName);
					pstmt.setString(2, tableName);
					ResultSet subPartSet = pstmt.executeQuery();
					while (subPartSet.next())
					{
						String subPartName = subPartSet.getString(1);
						estimateStmt.execute(new StringBuffer().append("{CALL dbms_stats.gather_table_stats(ownname=>'").append(userName).
								append("', tabname=>'").append(tableName).
								append("', partname=>'").append(subPartName).					
								append("', method_opt=>'FOR ALL INDEXED COLUMNS SIZE 1', granularity=>'SUBPARTITION', ").
								append("cascade=>TRUE, estimate_percent=>dbms_stats.auto_sample_size )}").toString());
					}
					subPartSet.close();
					
					jh.setRowsProcessed(1);
					jh.setErrorMessage(new StringBuffer().append("Estimate statistics of table ").append(tableName).append(" on partition ").append(partitionName).append(" completed.").toString());
					jh.finishJob();
					con.commit();
				}
				catch (SQLException sq) 
				{
					// Per-partition failure is logged, recorded and committed, and the remaining
					// partitions are still processed.
					m_logger.log(Level.SEVERE, "2000312", null, new Object[] {tableName}, sq);
					
					if (jh != null)
						jh.updateJobFailed(new StringBuffer().append("Estimate statistics for the partition:").append(partitionName).
								append(" of the table: ").append(tableName).append(" failed: ").append(sq.getMessage()).toString());
					con.commit();
				}
			}
		}
		catch (SQLException sqle)
		{
			// Reached when the list query or statement setup fails. The exception is logged and
			// not rethrown, so analayzeTables continues with its full-table gathers.
			m_logger.log(Level.SEVERE, "2000311", null, null, sqle);
			if (jh != null)
				jh.updateJobFailed(new StringBuffer().append("Estimate tables statistics failed: ").append(sqle.getMessage()).toString());
			
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close();
				if (rset != null)
					rset.close();
				if (estimateStmt != null)
					estimateStmt.close();
				if (pstmt != null)
					pstmt.close();
			}
			catch (SQLException sqle2)
			{
				
			}
		}
	}
	
	
	/**
	 * Compiles invalid database views.
	 * 
	 * @param con  	 the connection to use.
	 */

	public synchronized void recompileViews(Connection con)
	{
		String tableName = null;
		Statement stmt = null;
		Statement alterStmt = null;
		ResultSet rset = null;
		JobHistory jh = null;
												
		try
		{
			stmt = con.createStatement();
			// Only views Oracle currently marks INVALID are selected, so views that are already
			// valid are not touched.
			rset = stmt.executeQuery("SELECT OBJECT_NAME FROM USER_OBJECTS WHERE OBJECT_TYPE='VIEW' AND STATUS='INVALID'");
						
			while (rset.next())
			{			
				try
				{
					tableName = rset.getString(1);
					jh = m_jobGroup.getNewJobHistory(-1, tableName, "Recompile views");
					alterStmt = con.createStatement();
					// Each invalid view gets its own ALTER VIEW ... COMPILE and is committed
					// separately.
					alterStmt.execute(new StringBuffer().append("ALTER VIEW ").append(tableName).append(" COMPILE").toString());
					jh.setRowsProcessed(1);
					jh.finishJob();
					con.commit();
					alterStmt.close();
				}
				catch (SQLException sqle2)
				{
					// A view that still fails to compile is logged and marked failed, and the loop
					// goes on to the next invalid view.
					m_logger.log(Level.SEVERE, "2000316", null, new Object[] {tableName}, sqle2);
					
					if (alterStmt != null)
						alterStmt.close();
					if (jh != null)
						jh.updateJobFailed(sqle2.getMessage());
				}
			}
			
			stmt.close();
			rset.close();
		}
		catch (Exception e)
		{
			// Failures outside the per-view handling are logged and not thrown. The outer
			// statement and result set are then closed here.
			m_logger.log(Level.SEVERE, "2000315", null, null, e);
			closeStatementAndResultSet(stmt, rset);
		}
	}
	
	/**
	 * Closes a statement and a result set, ignoring any <CODE>SQLException</CODE>.
	 * @param stmt The statement to close.
	 * @param rset The result set to close.
	 */
	private void closeStatementAndResultSet(Statement stmt, ResultSet rset)
	{
		// Close errors are swallowed so that callers' cleanup code cannot throw.
		try
		{
			if (stmt != null)
				stmt.close();
			if (rset != null)
				rset.close();
		}
		catch(SQLException sqle2)
		{
			
		}
	}
	
	/**
	 * Checks whether all the partition and subpartition names have entries in the table PS_PWPR_PARTITION_RANGE.<br>
	 * Fix any missing entry.<br>Entries whose partitions or subpartitions no longer exist are removed. 
	 * @param con Connection to work against.
	 */
	public synchronized void fixPartitionRange(Connection con)
	{		
		m_logger.log(Level.INFO, "-1", "OracleMaintan.fixPartitionRange called", null);
		Statement stmt = null;
		PreparedStatement insertStmt = null;
		ResultSet rset =null;
		String tableName = null;
		String partitionName= null;
		String instString = null;
		String subPartitionName = null;
		JobHistory jh = null;
		boolean partitionRangeTableWasFixed = false;
		
		try
		{
			//get all the partition names which are not in pwpr table.
			stmt = con.createStatement();
			// Finds non-composite table partitions with no (table, partition) row in the range
			// table yet, leaving out PW_DUMMY, names of 20 or more characters, recycle-bin tables
			// and names matching '%_S'.
			rset = stmt.executeQuery("SELECT " +
					"TABLE_NAME, PARTITION_NAME " +
					"FROM USER_TAB_PARTITIONS " +
					"WHERE PARTITION_NAME <> 'PW_DUMMY' " +
					"AND LENGTH(PARTITION_NAME) < 20 " +
					"AND COMPOSITE = 'NO' " +
					"AND TABLE_NAME NOT LIKE 'BIN$%' " +
					"AND TABLE_NAME NOT LIKE '%_S' " +
					"MINUS SELECT DISTINCT PWPR_TABLE_NAME, PWPR_PARTITION_NAME " +
					"FROM PS_PWPR_PARTITION_RANGE");
			
			

			// Partition rows are stored with instance id 0. Only subpartition rows below derive an
			// instance id from their name.
			int instInt = 0;
			insertStmt = con.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_PWII_ID, PWPR_TABLE_NAME, " +
			"PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_SUMMARY_LEVEL) VALUES (?,?,?,?,?,?)");
			while (rset.next())
			{
				tableName = rset.getString(1);
				partitionName= rset.getString(2);

				//Get the start and end timestamp for a partition.
				Timestamp startTime = PartitionOracle.getTimestampFromName(partitionName, "start");
				Timestamp endTime = PartitionOracle.getTimestampFromName(partitionName, "end");

				insertStmt.clearParameters();
				insertStmt.setInt(1, instInt);
				insertStmt.setString(2, tableName);
				insertStmt.setString(3, partitionName);
				insertStmt.setTimestamp(4, startTime);
				insertStmt.setTimestamp(5, endTime);
				// The last character of the table name is mapped to a summary level. When
				// getLevelEnum returns -1 the table is not a summary table, and level 10 is
				// stored, the level the daily-statistics query looks for.
				String summaryLevelStr = tableName.substring(tableName.length()-1);
				int summaryLevel = StatisticsTable.getLevelEnum(summaryLevelStr);
				if(summaryLevel != -1)
				{
					insertStmt.setInt(6, summaryLevel);
				}
				else
				{
					//if the partition is not from a summary table, use level 10
					insertStmt.setInt(6, 10);
				}
				// Each inserted row is committed together with its job record, so rows already
				// fixed stay in place if a later row fails.
				insertStmt.executeUpdate();
				jh = m_jobGroup.getNewJobHistory(instInt, tableName, "INSERT PARTITION ENTRY");
				jh.setRowsProcessed(1);
				jh.setErrorMessage("INSERTED " + tableName + "," + partitionName + " INTO PS_PWPR_PARTITION_RANGE");
				jh.setStatus(2);
				jh.finishJob();
				con.commit();
				partitionRangeTableWasFixed = true;
			}
			
			insertStmt.close();
			stmt.close();
			rset.close();
			
			//now get all the subpartition names which are not in pwpr table.
			stmt = con.createStatement();
			// Same reconciliation for subpartitions: any (table, partition, subpartition) triple
			// missing from the range table is a candidate for insertion.
			rset = stmt.executeQuery("SELECT TABLE_NAME, PARTITION_NAME, SUBPARTITION_NAME " +
					"FROM USER_TAB_SUBPARTITIONS " +
					"WHERE PARTITION_NAME <> 'PW_DUMMY' " +
					"AND TABLE_NAME NOT LIKE 'BIN$%' " +
					"AND TABLE_NAME NOT LIKE '%_S' " +
					"MINUS SELECT PWPR_TABLE_NAME, PWPR_PARTITION_NAME, PWPR_SUBPARTITION_NAME " +
			"FROM PS_PWPR_PARTITION_RANGE");
			
			
			insertStmt = con.prepareStatement("INSERT INTO PS_PWPR_PARTITION_RANGE (PWPR_PWII_ID, PWPR_TABLE_NAME, " +
			"PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_SUBPARTITION_NAME, PWPR_SUMMARY_LEVEL) " +
			"VALUES (?,?,?,?,?,?,?)");
			while (rset.next())
			{
				tableName = rset.getString(1);
				partitionName = rset.getString(2);
				subPartitionName = rset.getString(3);
				
				// Rows with a null subpartition name cannot yield an instance id and are skipped.
				if (subPartitionName == null)
					continue;

				// the instance id follows the last "_S" of the subpartition name
				int index = subPartitionName.lastIndexOf("_S");
				instString = subPartitionName.substring(index + "_S".length(), subPartitionName.length());
				try
				{
					instInt = Integer.parseInt(instString);				
				}
				catch(NumberFormatException exp)
				{
					// A subpartition whose suffix is not a number is logged as a warning and
					// skipped without inserting, and the loop goes on.
					m_logger.warning("2000504", "Unable to fix the partition range. Got a non number for instance id: " + instString, null, exp);
					continue;
				}
				
			
				//Get the start and end timestamp for a partition.
				Timestamp startTime = PartitionOracle.getTimestampFromName(partitionName, "start");
				Timestamp endTime = PartitionOracle.getTimestampFromName(partitionName, "end");


				insertStmt.clearParameters();
				insertStmt.setInt(1, instInt);
				insertStmt.setString(2, tableName);
				insertStmt.setString(3, partitionName);
				insertStmt.setTimestamp(4, startTime);
				insertStmt.setTimestamp(5, endTime);
				insertStmt.setString(6, subPartitionName);
				String summaryLevelStr = tableName.substring(tableName.length()-1);
				int summaryLevel = StatisticsTable.getLevelEnum(summaryLevelStr);
				if(summaryLevel != -1)
				{
					insertStmt.setInt(7, summaryLevel);
				}
				else
				{
					//if the partition is not from a summary table, use level 10
					insertStmt.setInt(7, 10);
				}

				insertStmt.executeUpdate();
				jh = m_jobGroup.getNewJobHistory(instInt, tableName, "INSERT SUBPARTITION ENTRY");
				jh.setRowsProcessed(1);
				jh.setErrorMessage("INSERTED " + tableName + " , " + subPartitionName + " INTO PS_PWPR_PARTITION_RANGE");
				jh.setStatus(2);
				jh.finishJob();
				con.commit();
				partitionRangeTableWasFixed = true;
			}
			
			insertStmt.close();
			stmt.close();
			rset.close();
			
			//now remove the entries of the range table whose (sub)partitions no longer exist.
			stmt = con.createStatement();
			// Range-table rows whose (table, partition) pair no longer exists in
			// USER_TAB_PARTITIONS are removed through deletePartitionRange with no subpartition.
			rset = stmt.executeQuery("SELECT PWPR_TABLE_NAME, PWPR_PARTITION_NAME " +
					"FROM PS_PWPR_PARTITION_RANGE " +
					"MINUS SELECT TABLE_NAME, PARTITION_NAME " +
			"FROM USER_TAB_PARTITIONS ORDER BY 1,2");

			while (rset.next())
			{
				tableName = rset.getString(1);
				partitionName = rset.getString(2);

				deletePartitionRange(con, tableName, partitionName, null);
				partitionRangeTableWasFixed = true;
			}
			
			stmt.close();
			rset.close();
			
			stmt = con.createStatement();
			// Subpartition rows are checked against USER_TAB_SUBPARTITIONS separately, so a row
			// can be removed here even though its parent partition still exists.
			rset = stmt.executeQuery("SELECT PWPR_TABLE_NAME, PWPR_PARTITION_NAME, PWPR_SUBPARTITION_NAME " +
					"FROM PS_PWPR_PARTITION_RANGE " + 
					"WHERE PWPR_SUBPARTITION_NAME IS NOT NULL " + 
					"MINUS SELECT TABLE_NAME, PARTITION_NAME, SUBPARTITION_NAME " + 
			"FROM USER_TAB_SUBPARTITIONS ORDER BY 1,2,3");
			
			while (rset.next())
			{
				tableName = rset.getString(1);
				partitionName = rset.getString(2);
				subPartitionName = rset.getString(3);
				
				deletePartitionRange(con, tableName, partitionName, subPartitionName);
				partitionRangeTableWasFixed = true;
			}
			
			stmt.close();
			rset.close();
			
			// The deletes made through deletePartitionRange are committed once, here, after both
			// removal passes.
			con.commit();
			
			// The in-memory single partition list is refreshed only when a row was inserted or
			// deleted, so a run that changes nothing costs no refresh.
			if(partitionRangeTableWasFixed)
			{
				//refresh the partition names information in the single partition list.
				SinglePartitionList.refresh();
			}
			
			
		}catch(Exception e)
		{
			// Any failure ends the run with a warning and is not rethrown. Inserts committed
			// before the failure stay, and the refresh is skipped.
			m_logger.warning("2000504", "Unable to fix the partition range.", null, e);
			try
			{
				if (insertStmt != null)
					insertStmt.close();
				if (stmt != null)
					stmt.close();
				if (rset != null)
					rset.close();
			}
			catch(SQLException sqle2)
			{			
			}
		}
	}
	
	/**
	 * Does nothing.
	 * @param threshold  not used.
	 * @param mode       not used.
	 */
	public synchronized void maintainIndexes(int threshold, String mode)
	{
	}
	
	/****** deletePartitionedData Methods:Start *********/
	/**
	 * Purges partitioned data from the JOB_HISTORY table by dropping partitions
	 * @param timeToKeepData		number of days to keep data for
	 * @throws PssInternalException in case of error.<br>
	 * 
	 */
	public void deleteJobHistoryPartitionedData(String timeToKeepData)	throws PssInternalException {
		
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String partitionName = null;

		ArrayList<String> partitionNames = new ArrayList<String>();

		try
		{
			//Get the list of partitions that needs to be dropped.
			pstmt = m_con.prepareStatement(GET_PARTITIONS_TO_DELETE);
			// The partition list is read for the job-history table only.
			pstmt.setString(1,"PW_PWJH_JOB_HISTORY");
			rset = pstmt.executeQuery();
			
			while (rset.next())
			{
				partitionName = rset.getString(1);
				partitionNames.add(partitionName);
			}
			pstmt.close();
			rset.close();

			
			// After the prefix is cut off, the rest of each partition name must match this pattern
			// to be considered for dropping.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			Timestamp partitionHighValueDate = null;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// timeToKeepData must be a decimal integer; otherwise parseInt throws
			// NumberFormatException, which this method does not catch. For "30", saveUntil is the
			// current time less 30 days.
			Timestamp saveUntil = DateUtil.DecreaseDays(now, Integer.parseInt(timeToKeepData));
			

			for(String name:partitionNames){
				
	            try {
					// the date follows the partition name prefix
					partitionHighValueDate = new Timestamp(sdf.parse(name.substring(PARTITION_NAME_PREFIX_PATTERN.length())).getTime());
				}
	            catch (ParseException e) {
					// the name does not hold a date, e.g. the default partition - skip it
					m_logger.log(Level.FINE,"Try to purge the default partition - skip to next old partition.");
					// A name whose remainder does not parse as a date, such as a default
					// partition, is skipped instead of ending the purge.
					continue;
					
				}
	            
	            // Only partitions whose parsed date is strictly earlier than saveUntil are
	            // dropped. The handler is given the name with the prefix removed.
	            if (partitionHighValueDate.before(saveUntil)) {
	            	// Drop the old partition(and its subpartitions)	
	            	NonStatTablePartitionHandler.dropPartition("PW_PWJH_JOB_HISTORY", name.substring(PARTITION_NAME_PREFIX_PATTERN.length()), m_con);
	            }		
			}
		} catch (SQLException sqle) 
		{
			// SQL failures are logged with the table and partition name, then rethrown as
			// InfraException. Partitions dropped before the failure stay dropped.
			m_logger.log(Level.WARNING, "2050357", null, new Object[] {"PW_PWJH_JOB_HISTORY", partitionName}, sqle); 		
			throw new InfraException(sqle, "delete failed");
		} finally
		{
			if (rset != null)
				try { rset.close(); } catch (SQLException e) {}
			if (pstmt != null)
				try { pstmt.close(); } catch (SQLException e) {}
		}
	}	
	
	/**
	 * Does nothing.
	 * @param timeToKeep
	 * @throws PssInternalException
	 */
	public void deletePerformanceTablesPartitionedData(String timeToKeep)
	throws PssInternalException
	{		
	}
	
	/******* deletePartitionedData Supporting methods: End *****/
	

}
