/*
 * Summarizes one time slice of a statistics table into its next-level table, once per context the
 * summary controller lists for that slice, as a pooled task. The constructor resolves the source
 * and destination table definitions and the slice window. doWork borrows one connection and
 * prepares the summary statement, plus copy and snapshot statements when the summary has
 * snapshots, then calls processSingleContext for each context until the pool asks to stop. Each
 * context gets a job history, partition creation, the insert, snapshot runs, controller entries,
 * time-range updates and a commit through the summary controller, or a rollback on failure. The
 * connection and prepared statements are fields shared by these methods and released in doWork's
 * finally block.
 */
package com.sydalia.pw.summary;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderStatisticPW;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.partition.PartitionHandler;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.pw.TimestampController;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.taskpools.RunnableListItem;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Runs as a pool work item through the doWork override; the outcome is read afterwards through
 * getExceptionMessage.
 */
public class StsSummaryParallelTask extends RunnableListItem
{
    private final String m_srcTableName;
    private final String m_dstTableName;
    private final String m_partitionStartTime;
    private final java.sql.Timestamp m_fromTimestamp;
    private final java.sql.Timestamp m_tillTimestamp;
    private final java.sql.Timestamp m_partStartTimestamp;
    private final JobGroup m_jobGroup;
    private final StsSummaryController m_sc;
    private final String m_dbType;
    private final PartitionHandler m_ph;
    private final ConnectionManager m_cm;
    private final DdmlFilesReader m_dfr;
    private final StsThreadPool m_summaryThreadPool;
    /**
     * Holds the message of the exception caught in doWork and stays null when doWork catches none.
     */
    private String m_exceptionMessage = null;
    private StsSummaryStatement m_summaryStatement = null;
    private Connection m_conn = null;
    private PreparedStatement m_pStmt = null;
    private PreparedStatement m_pCopyStmt = null;
    /**
     * These three arrays are filled in the same loop, so index i ties a snapshot table name to its
     * partition handler and its prepared statement.
     */
    private PreparedStatement[] m_pSnapshotStmt = null;
    private String[] m_snapshotTabNames = null;
    private PartitionHandler[] m_snapshotPartHandler = null;
    /**
     * Stays 0 when the summary has no snapshots, so the snapshot loops in processSingleContext and
     * processSnapshots do nothing.
     */
    private int m_snapshotsCount = 0;
    /**
     * Summary level code for "T", passed both to partition creation and to every
     * TimeRangeTableManager lookup.
     */
    private static final int T_LEVEL = StatisticsTable.getEnumSummaryLevel("T");
    public static final long ONE_SEC_MILLIS = 1000;
    private final Logger m_logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.summary", null, "PW", "PWFP", null, null, false, null, null);
    
    public StsSummaryParallelTask(String tableName, String partitionStartTime, JobGroup jobGroup) throws PssInternalException
    {
        try
        {
            m_srcTableName = tableName;
            m_partitionStartTime = partitionStartTime;
            m_fromTimestamp = PsDateFormat.parse(partitionStartTime);
            // The window ends one second before the next slice, keeping both bounds inclusive; for
            // example, with a one-hour slice starting at 10:00:00, the till time is 10:59:59.
            m_tillTimestamp = new java.sql.Timestamp(m_fromTimestamp.getTime() + StsSummaryController.T_SLICE_MILLIS - ONE_SEC_MILLIS);
            // Parsed a second time, so this is a separate Timestamp object with the same value as
            // m_fromTimestamp.
            m_partStartTimestamp = PsDateFormat.parse(partitionStartTime);
            m_jobGroup = jobGroup;
            m_sc = StsSummaryController.getInstance();

            m_cm = ConnectionManager.getInstance();
            m_dbType = m_cm.getPoolAttribute("pw", "type");
            m_dfr = DdmlFilesReader.getInstance("pw");
            
            StatisticsTable srcTabDef = (StatisticsTable)m_dfr.getTable(tableName, true);
            // The destination is whatever the source definition names as its next level; the cast
            // fails if that table is not a StatisticsTable.
            m_dstTableName = srcTabDef.getNextLevelTableName();    
            // Get partition handler for the summary table.
            StatisticsTable destTabDef = (StatisticsTable)m_dfr.getTable(m_dstTableName, true);
            // The handler can be null; processSingleContext then skips partition creation for the
            // destination table.
            m_ph = PartitionHandler.handlerFactory(destTabDef, m_dbType);
            m_summaryThreadPool = StsThreadPool.getInstance();
        }
        catch (Exception exp)
        {
            // Any setup failure is logged and rethrown as InfraException, so no task is built with
            // unset final fields.
            m_logger.warning("2050200", 
                    "STS Summary failed for table " + tableName + " and partition timestamp " + partitionStartTime + " due to " + exp.getMessage(),
                    new Object[] { tableName, partitionStartTime, exp.getMessage(), "" }, exp);
            throw new InfraException(exp, "summary failed");
        }
    }
 
    @Override
    protected void doWork()
    {
        boolean endedOk = true;
        int processedInstances = 0;
        int failedInstance = 0;
        try
        {
            m_conn = m_cm.getConnection("pw");
            // Auto-commit is turned off so that a failing context's insert, snapshot writes and
            // bookkeeping can be undone by the rollback in processSingleContext.
            m_conn.setAutoCommit(false);
            ((ConnectionTimestamp)m_conn).setActivatePres(true);
            // Get summary statement from the summary statement manager.
            m_summaryStatement = StsSummaryStatementsManager.getSummaryStatement(m_srcTableName);
            String sqlText = m_summaryStatement.getStatementText();
            m_pStmt = m_conn.prepareStatement(sqlText);
            if (m_summaryStatement.hasSnapshots())
            {
                // The arrays are sized from the snapshot table name list, and the loop below fills
                // them in the list's iteration order.
                m_snapshotsCount = m_summaryStatement.getSnapshotTableNames().size();
                m_pSnapshotStmt = new PreparedStatement[m_snapshotsCount];
                m_snapshotTabNames = new String[m_snapshotsCount];
                m_snapshotPartHandler = new PartitionHandler[m_snapshotsCount];
                // The copy statement is prepared only when snapshots exist; the finally block
                // relies on it being non-null to decide whether snapshot statements need closing.
                m_pCopyStmt = m_conn.prepareStatement(m_summaryStatement.getCopyStatementText());
                int index = 0;
                for (String snapshotTabName : m_summaryStatement.getSnapshotTableNames())
                {
                    String sText = m_summaryStatement.getSnapshotStatementText(snapshotTabName);
                    m_snapshotTabNames[index] = snapshotTabName;
                    StatisticsTable snapTabDef = (StatisticsTable)m_dfr.getTable(snapshotTabName, true);
                    m_snapshotPartHandler[index] = PartitionHandler.handlerFactory(snapTabDef, m_dbType);
                    m_pSnapshotStmt[index++] = m_conn.prepareStatement(sText);
                }
            }
            // The stop flag is checked before each context, so an early stop leaves the remaining
            // contexts unprocessed and uncounted.
            for (Integer contextId : m_sc.getContexts(m_srcTableName, m_partitionStartTime))
            {
                if (m_summaryThreadPool.shouldStopNow())
                {
                    break;
                }
                processedInstances++;
                // endedOk is overwritten on every pass; the failure total lives in failedInstance.
                endedOk = processSingleContext(contextId);
                if (!endedOk)
                {
                    failedInstance++;
                }
            }
            // For example, if 2 of 5 processed contexts fail, the message reads "failed for 2 out
            // of 5 instances". The catch below records and logs it, while the three successful
            // contexts stay done.
            if (failedInstance > 0)
            {
                throw new RuntimeException("STS Summary of table " + m_srcTableName + " failed for " +
                                            failedInstance + " out of " + processedInstances + " instances.");
            }
        }
        catch (Exception e)
        {
            // This message is what getExceptionMessage returns to the caller.
            setExceptionMessage(e);
            m_logger.warning("2050200",
                              "STS Summary failed for table " + m_srcTableName + " and partition timestamp " + m_partitionStartTime + " due to " + e.getMessage() + "\n" + m_summaryStatement,
                              new Object[] {m_srcTableName, m_partitionStartTime, e.getMessage(), m_summaryStatement}, e);
        }
        finally
        {
            if (m_pStmt != null)
            {
                // Close errors are swallowed so the remaining statements and the connection are
                // still released.
                try {m_pStmt.close();} catch (SQLException se){}
            }
            if (m_pCopyStmt != null)
            {
                try {m_pCopyStmt.close();} catch (SQLException se){}
                // Entries can still be null if preparing a snapshot statement threw partway
                // through the array.
                for (PreparedStatement pStmt : m_pSnapshotStmt)
                {
                    if (pStmt != null)
                    {
                        try {pStmt.close();} catch (SQLException se){}
                    }
                }
            }
            // The connection goes back to the pool whether the loop finished, stopped early or
            // threw.
            m_cm.freeConnection(m_conn);
        }
    }
    
    private boolean processSingleContext(Integer contextId) throws PssInternalException
    {
        boolean endedOk = true;
        JobHistory jobHistory = null;
        // Starts as two nulls so the failure log can print the range even when the error happens
        // before the controller supplies it.
        String[] receivedRange = new String[2];
        try
        {
            jobHistory = m_jobGroup.getNewJobHistory(contextId, m_dstTableName, "STS_SUMMARY");
            // Start and end are both set to the partition start, because the job covers a single
            // slice.
            jobHistory.setDataStartTime(m_partStartTimestamp);
            jobHistory.setDataEndTime(m_partStartTimestamp);
            int insertCount = 0;
            if (m_ph != null)
            {
                // The destination partition must exist before the insert below writes into it.
                m_ph.createPartition(contextId, m_conn, m_partStartTimestamp, T_LEVEL);
            }
                                   
            // The context's instance entry for the destination table at T level decides whether
            // the summary runs or is skipped.
            TimeRangeTableManager trtm = new TimeRangeTableManager(m_conn, contextId, m_dstTableName, T_LEVEL, false);
            // If instance exist we should do the summary.
            if (trtm.isInstanceExist())
            {                
                // Clears or creates the temp table before the summary statement runs, so it holds
                // only this context's data.
                createTempTable(m_summaryStatement.getCreateTempTableText());
                receivedRange = m_sc.startTablePartitionSummary(m_conn, m_srcTableName, m_partitionStartTime, contextId);
                // Parameter order is context id, the slice window, then the received-time range
                // the controller returned.
                m_pStmt.setInt(1, contextId);
                DBUtilities.setPwNotNullableTimestamp(m_pStmt, 2, m_fromTimestamp);
                DBUtilities.setPwNotNullableTimestamp(m_pStmt, 3, m_tillTimestamp);
                DBUtilities.setPwNotNullableTimestamp(m_pStmt, 4, PsDateFormat.parse(receivedRange[0]));
                DBUtilities.setPwNotNullableTimestamp(m_pStmt, 5, PsDateFormat.parse(receivedRange[1]));
                insertCount = m_pStmt.executeUpdate();
                jobHistory.setRowsProcessed(insertCount);
                // Returns the last snapshot's job history, or the summary's own if there are no
                // snapshots, so the finishJob call below closes whichever is current.
                jobHistory = processSnapshots(jobHistory, contextId);
                TimestampController tsc = TimestampController.getInstance();
                // Update summary controller table before updating the time range.
                updateSummaryController(m_conn, m_dstTableName, contextId, tsc);
                for (int i = 0; i < m_snapshotsCount; i++)
                {
                    updateSummaryController(m_conn, m_snapshotTabNames[i], contextId, tsc);
                }
                // Update table time range after updating the summary controller info.
                updateTableRange(m_conn, m_dstTableName, contextId);
                for (int i = 0; i < m_snapshotsCount; i++)
                {
                    updateTableRange(m_conn, m_snapshotTabNames[i], contextId);
                }
            }
            else
            {
                // The controller is still asked for a range even when the context is skipped,
                // because the commit below needs receivedRange[0].
                receivedRange = m_sc.startTablePartitionSummary(m_conn, m_srcTableName, m_partitionStartTime, contextId);
                m_logger.fine("STS Summary is skipped for table " + m_srcTableName + 
                                    " and context " + contextId + " since the context does not exist"); 
            }
            // Commit the summary of context to the summary manager.
            m_sc.commitTablePartitionSummary(m_conn, m_srcTableName, m_partitionStartTime, receivedRange[0], contextId);

            jobHistory.finishJob();
            // Cleared once the job is finished, so a later exception here cannot mark a finished
            // job as failed.
            jobHistory = null;
            m_logger.fine("STS Summary commpleted. " + insertCount + " rows were loaded into table " + m_dstTableName + " as SELECT from " + m_srcTableName + " WHERE context ID = " + contextId +
                          " AND partition timestamp = '" + m_partitionStartTime + "'" + " AND received timestamp BETWEEN '" + receivedRange[0] + "' AND '" + receivedRange[1] + "'");        
        }
        catch (Exception e)
        {
            endedOk = false;
            // The summary of this instance failed
            // Force rollback on the connection
            try {m_conn.rollback();} catch (Exception e1) {};
            m_logger.warning("2050201", "STS Summary failed for table " + m_srcTableName + ", context id " + contextId + ",\n" +
                                " partition timestamp " + m_partitionStartTime + ",\n and recieved timestamp between '" + receivedRange[0] + "' and '" + receivedRange[1] + "'\n due to " + e.getMessage(),
                                    new Object[] {m_srcTableName, contextId, m_partitionStartTime, receivedRange[0], receivedRange[1], e.getMessage(), m_summaryStatement}, e);
            // This may be the summary's or a snapshot's job history, whichever was current when
            // the error occurred.
            if (jobHistory != null)
            {
                jobHistory.updateJobFailed("Exception encountered: " + e.getMessage());
                jobHistory = null;
            }
        }
        return endedOk;
    }
    
    private JobHistory processSnapshots(JobHistory prev, int contextId) throws Exception
    {
        if (m_pCopyStmt != null)
        {
            // Before running the snapshot code we first copy the temp table that was already updated by the statement in the main table.
            m_pCopyStmt.executeUpdate();
        }
        JobHistory jobHistory = prev;
        // Execute each snapshot with partition create.
        for (int i = 0; i < m_snapshotsCount; i++)
        {
            // On the first pass this finishes the summary job handed in by the caller; after that,
            // it finishes the previous snapshot's job.
            jobHistory.finishJob();
            jobHistory = m_jobGroup.getNewJobHistory(contextId, m_snapshotTabNames[i], "SNAPSHOT");
            jobHistory.setDataStartTime(m_partStartTimestamp);
            jobHistory.setDataEndTime(m_partStartTimestamp);
            if (m_snapshotPartHandler[i] != null)
            {
                m_snapshotPartHandler[i].createPartition(contextId, m_conn, m_partStartTimestamp, T_LEVEL);
            }
            // Snapshot statements are executed without binding any parameters.
            int rowsProcessed = m_pSnapshotStmt[i].executeUpdate();
            jobHistory.setRowsProcessed(rowsProcessed);
        }
        return jobHistory;
    }
    
    public String getExceptionMessage()
    {
        return m_exceptionMessage;
    }
    
    private void setExceptionMessage(Exception e)
    {
        m_exceptionMessage = e.getMessage();
    }
    
    private void updateSummaryController(Connection conn, String destTabName, int contextId, TimestampController tsc) throws PssInternalException
    {
        TimeRangeTableManager trtm = new TimeRangeTableManager(conn, contextId, destTabName, T_LEVEL, false);
        // The time before the update is read from I3Time and stored with the partition start for
        // this table's instance.
        java.sql.Timestamp timeBeforeUpdate = new java.sql.Timestamp(I3Time.getTime());
        tsc.addEntry(conn, destTabName, trtm.getInstanceId(), timeBeforeUpdate, m_partStartTimestamp);
    }
    
    private boolean updateTableRange(Connection conn, String destTabName, int contextId) throws PssInternalException
    {
        // Should update the range in TimeRange table with the partition start timestamp.
        TimeRangeTableManager trtm = new TimeRangeTableManager(conn, contextId, destTabName, T_LEVEL, false);
        // Returns false when no instance exists; the callers in processSingleContext ignore the
        // result.
        if (!trtm.isInstanceExist())
        {
            return false;
        }
        Timestamp startTimestamp = trtm.getStartDate();
        Timestamp endTimestamp = trtm.getEndDate();
        // With a stored range of 10:00 to 12:00, a partition start of 13:00 moves only the end,
        // 09:00 moves only the start, and 11:00 changes nothing. If either stored bound is null,
        // both are set to the partition start.
        if (startTimestamp != null && endTimestamp != null)
        {
            // If end is before the new indication we should only update the end.
            if (endTimestamp.before(m_partStartTimestamp))
            {
                trtm.updateEndTimeRange(m_partStartTimestamp);
            }
            // If we have a start and the new value is earlier
            else if (startTimestamp.after(m_partStartTimestamp))
            {
                trtm.updateStartTimeRange(m_partStartTimestamp);
            }
        }
        else
        {
            trtm.updateTimeRange(m_partStartTimestamp, m_partStartTimestamp);
        }
        return true;
    }

    private void createTempTable(String createTempTableText) throws SQLException
    {
        // A null text means this summary uses no temp table, so nothing is truncated or created.
        if (createTempTableText == null)
        {
            return;
        }
        Statement stmt = null;
        try
        {
            stmt = m_conn.createStatement();
            // The temp table name is derived from the destination table, not from the source
            // table.
            stmt.execute("TRUNCATE TABLE " + StsLoaderStatisticPW.getTempTableName(m_dstTableName));
        }
        catch (SQLException se)
        {
            // Error 4701: the temp table does not exist yet, so create it.
            if (se.getErrorCode() == 4701 && stmt != null)
            {
                stmt.execute(createTempTableText);
            }
            else
            {
                // Any other error, including one thrown by createStatement itself (when stmt is
                // still null), propagates and fails the current context.
                throw se;
            }
        }
        finally
        {
            if (stmt != null)
            {
                // The statement is closed on every path, including after the create in the catch
                // block.
                stmt.close();
            }
        }
    }
}
