package com.sydalia.pw.scheduler;

import java.util.Date;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * A task of the warehouse scheduler, run by its MTS manager: each run is counted, and the time of
 * the next run is worked out after each one by advanceTaskTime. The job group records the jobs of
 * a run in the job history.
 */
public abstract class SchedulerTask extends Task
{
    protected static final Logger m_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null);

    protected int m_alarmId;
    protected String m_threadGroup;
    protected JobGroup m_jobGroup;
    /** the number of runs done */
    protected int m_runsTime = 0;
    /** the time of the next run; 0 before the first one is worked out */
    protected Date m_scheduledRun = new Date(0);
    /** the job history of the last failed job of a run, or 0 */
    protected long m_jobHistoryId = 0;

    private boolean m_disabled = false;
    /** when the run in progress started, 0 when none is */
    private long m_runStart = 0;

    /**
     * @param alarmId the id of the scheduled event (PS_PWSE_SCHEDULED_EVENTS)
     * @param threadGroup the MTS group whose threads run the task
     */
    public SchedulerTask(int alarmId, String threadGroup, JobGroup jobGroup)
    {
        // The task is named threadGroup-alarmId: group G with alarm 12 gives "G-12", and a null
        // group gives "null-12".
        super(threadGroup + "-" + alarmId);
        m_alarmId = alarmId;
        m_threadGroup = threadGroup;
        m_jobGroup = jobGroup;
    }

    public int getAlarmId()
    {
        return m_alarmId;
    }

    public String getThreadGroup()
    {
        return m_threadGroup;
    }

    public long getJobHistoryId()
    {
        return m_jobHistoryId;
    }

    /**
     * A disabled task keeps its schedule but its runs are skipped.
     */
    public void setDisabled(boolean disabled)
    {
        m_disabled = disabled;
    }

    public boolean isDisabled()
    {
        return m_disabled;
    }

    /**
     * @return the milliseconds that the run in progress has taken, 0 when none is in progress
     */
    public long getRunningDuration()
    {
        long start = m_runStart;
        // Read once into a local, so a run ending between the check and the subtraction cannot
        // give now minus 0.
        return start == 0 ? 0 : System.currentTimeMillis() - start;
    }

    /**
     * Works out the time of the next run into m_scheduledRun.
     * @return that time; Long.MAX_VALUE for none
     */
    public abstract long advanceTaskTime() throws SchedulerException;

    public abstract boolean isTaskFinished();

    abstract boolean shouldProcessRun();

    abstract void preProcessRun() throws PssInternalException;

    abstract void postProcessRun() throws PssInternalException;

    /**
     * The work of the task.
     */
    public abstract void runTask();

    public long nextScheduleTime()
    {
        // A finished task is told to end after this execution and gets no next time.
        if (isTaskFinished())
        {
            terminateAfterExecution();
            return Long.MAX_VALUE;
        }
        try
        {
            return advanceTaskTime();
        }
        catch (SchedulerException e)
        {
            m_logger.log(Level.SEVERE, "2000018", null, new Object[] {Integer.valueOf(m_alarmId), getClass().getName()}, e);
            // A timing error stops the task's schedule; it is not retried with the same timing.
            return Long.MAX_VALUE;
        }
    }

    public void execute()
    {
        // A skipped run is not counted, and neither preProcessRun nor postProcessRun runs.
        if (m_disabled || !shouldProcessRun())
            return;
        m_runStart = System.currentTimeMillis();
        try
        {
            preProcessRun();
            // runTask runs only if preProcessRun succeeded. A failure of either is logged, not
            // thrown, so the task stays scheduled.
            runTask();
        }
        catch (Exception e)
        {
            m_logger.log(Level.SEVERE, "2000018", null, new Object[] {Integer.valueOf(m_alarmId), getClass().getName()}, e);
        }
        finally
        {
            // In finally, so a failed run is still counted and its job group still ended.
            m_runStart = 0;
            m_runsTime++;
            try
            {
                postProcessRun();
            }
            catch (PssInternalException e)
            {
                m_logger.log(Level.SEVERE, "2000018", null, new Object[] {Integer.valueOf(m_alarmId), getClass().getName()}, e);
            }
        }
    }
}
