package com.sydalia.pw.scheduler;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.multiThreads.mts.MTSManager;

/**
 * The DisposableTask class represents a generic scheduled task that runs
 * at one (disposable) time.
 */
public abstract class DisposableTask extends SchedulerTask
{
    /**
     * Number of max runs for a disposable task.
     */
    final static int MAX_RUNS = 2;

    /**
     * The parameter received from the user, meaning the time to re run 
     * the task if it fails.
     */
    private long reScheduleTime = 0;

    /**
     * Constructor for the disposable class. 
     * @param alarmId the id of the alarm that sends the requests.
     * @param threadGroup a string of the requests, sent associated with
     * this alarm.     
     * @param jobGroup the job group having this group of requests.
     */
    public DisposableTask(int alarmId, String threadGroup, JobGroup jobGroup)
    {
        // The suffix keeps this task's thread group separate from the scheduling alarm's own
        // group.
        super(alarmId, threadGroup + "-Childs", jobGroup);
    }

    /**
     * Returns the next run time. The first run is immediate. A retry runs at the time set by the
     * user, or now if that time is already past, and only while fewer than MAX_RUNS runs have
     * happened. Otherwise Long.MAX_VALUE, so the task never runs again.
     */
    public long advanceTaskTime() throws SchedulerException
    {
        long now = MTSManager.getTime();

        // The run counter here must match the one used in isTaskFinished().
        if (m_runsTime == 0)
        { // first time
            m_scheduledRun.setTime(now);
        }
        else
            if (reScheduleTime > 0 && m_runsTime < MAX_RUNS)
            { // we re scheduled from the user
                m_scheduledRun.setTime(reScheduleTime > now ? reScheduleTime
                        : now);
            }
            else
            { // we done(Should be zombie)
                m_scheduledRun.setTime(Long.MAX_VALUE);
            }

        return m_scheduledRun.getTime();
    }

    public boolean isTaskFinished()
    {
        // The condition here must match the retry branch in advanceTaskTime(), so a task is
        // reported finished exactly when no further run would be scheduled.
        return (getContext().getTerminateFlag()
                || (!(reScheduleTime > 0 && m_runsTime < MAX_RUNS) && (m_runsTime > 0)));
    }

    /**
     * Set the rescheduler time parameter.
     * @param time the time (milliseconds) from jan 1st 1970 for re run
     */
    public void setReScheduleTime(long time)
    {
        reScheduleTime = time;
    }

    boolean shouldProcessRun()
    {
        return (m_runsTime < MAX_RUNS);
    }

    void preProcessRun() throws SchedulerException
    {
    }

    void postProcessRun() throws SchedulerException
    {
    }

}
