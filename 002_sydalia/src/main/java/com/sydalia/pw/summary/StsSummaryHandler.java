/*
 * Runs one STS summary pass as a scheduled reusable task. runTask makes the task's job group
 * current for its alarm id around runSummaryHandler. That method takes a "pw" connection, opens a
 * job history, gets the partition tasks from the StsSummaryController instance, runs them through
 * the StsThreadPool and then finishes or fails the job.
 */
package com.sydalia.pw.summary;

import com.sydalia.pw.scheduler.ReusableTask;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.CurrentInMemoryJobGroupsHolder;
import com.sydalia.shared.dbms.jobHistory.InMemoryJobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.util.ArrayList;

public class StsSummaryHandler extends ReusableTask {

    private final Logger m_summaryLogger;

    public static final int ALARM_ID = 70;

    public StsSummaryHandler(int weekday, int hour, int mintues, int seconds, String timeUnits, int numUnits, int alarmId, String threadGroup, int timeout) {
        super(weekday, hour, mintues, seconds, timeUnits, numUnits, alarmId, threadGroup, timeout);
        m_summaryLogger = LogService.loadLogger("com.sydalia.pw.summary", null, "PW", "PWFP", null, null, false, null, null);
    }

    /**
     *
     * Make runnable operations.
     */
    public void runTask() {
        try {

            m_jobHistoryId = 0;
            CurrentInMemoryJobGroupsHolder.setCurrentJobGroup(m_alarmId, (InMemoryJobGroup)m_jobGroup);
            runSummaryHandler();
            CurrentInMemoryJobGroupsHolder.resetCurrentJobGroup(m_alarmId);
        }
        catch (Exception e) {
            // A failure here is logged, not rethrown.
            m_summaryLogger.log(Level.SEVERE, "2000331", null, null, e);
        }
    }

    /**
     * Synchronized, so overlapping calls on one handler instance run one after another.
     */
    public synchronized void runSummaryHandler() {
        ConnectionManager cm = null;
        Connection conn  = null;

        JobHistory defaultJh = null;
        try{
            m_summaryLogger.fine("Starting STS Summary process....");

            cm = ConnectionManager.getInstance();
            conn = cm.getConnection("pw");
            // Auto-commit is off, and the controller's reset step commits explicitly on this
            // connection.
            conn.setAutoCommit(false);

            defaultJh = m_jobGroup.getNewJobHistory(-1, "SUMMARY HANDLER", "STS SUMMARY");

            StsThreadPool stp = StsThreadPool.getInstance();
            StsSummaryController sc = StsSummaryController.getInstance();
            ArrayList<StsSummaryParallelTask> toDoList = sc.startNewSummaryProcess(m_jobGroup, conn);

            // Rows processed is the count of table and partition tasks, not of data rows.
            defaultJh.setRowsProcessed(toDoList.size());

            stp.processParallelWorkers(toDoList);

            // Only the first task error is reported: if task B fails with x and task C with y, the
            // job fails with x.
            String exceptionMessage = null;
            for (StsSummaryParallelTask spt : toDoList) {
                exceptionMessage = spt.getExceptionMessage();
                if (exceptionMessage != null) {
                    break;
                }
            }

            if (exceptionMessage != null) {
                defaultJh.updateJobFailed( new StringBuffer().append("Summary failed due to: ").append(exceptionMessage).append(". See log for additional information").toString());
            }
            else {
                defaultJh.finishJob();
            }
            m_summaryLogger.fine("The Summary process successfully ended");
        }
        catch(Exception e){
            // A failure before the tasks end is logged, and the job history, if already created,
            // is marked failed; an error while marking it is logged under a separate code.
            m_summaryLogger.log(Level.SEVERE, "2000331", null, null, e);
            try {
                if (defaultJh != null) {
                    defaultJh.updateJobFailed( "Summary failed. see log for additional information");
                }
            }
            catch (Exception ex) {
                m_summaryLogger.log(Level.SEVERE, "2000334", null, null, ex);
            }
        }
        finally{
            // The connection is freed only if the manager was obtained.
            if( cm != null){
                cm.freeConnection(conn);
            }
        }
    }
}
