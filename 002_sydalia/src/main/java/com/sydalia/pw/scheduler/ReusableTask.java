package com.sydalia.pw.scheduler;

import java.util.Calendar;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.multiThreads.mts.MTSManager;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A task that the scheduler runs again and again: first at the weekday (1 Sunday to 7 Saturday,
 * 0 for any day), hour, minutes and seconds of its event, then every numUnits time units (SECONDS,
 * MINUTES, HOURS, DAYS, WEEKS or MONTHS). Each run gets a job group of its own.
 */
public abstract class ReusableTask extends SchedulerTask
{
    protected int m_weekday;
    protected int m_hour;
    protected int m_minutes;
    protected int m_seconds;
    protected String m_timeUnits;
    protected int m_numUnits;
    /** the timeout of the event's jobs, -1 for none */
    protected int m_timeout;

    public ReusableTask(int weekday, int hour, int minutes, int seconds, String timeUnits, int numUnits, int alarmId,
            String threadGroup, int eventTimeout)
    {
        super(alarmId, threadGroup, null);
        setTaskTiming(weekday, hour, minutes, seconds, timeUnits, numUnits);
        m_timeout = eventTimeout;
    }

    /**
     * @return the timeout of the event's runs in milliseconds, -1 for none
     */
    public long getTimeout()
    {
        return m_timeout;
    }

    /**
     * Sets the timing of the event; the next run is worked out again from it.
     */
    public void setTaskTiming(int weekday, int hour, int minutes, int seconds, String timeUnits, int numUnits)
    {
        m_weekday = weekday;
        m_hour = hour;
        m_minutes = minutes;
        m_seconds = seconds;
        m_timeUnits = timeUnits;
        m_numUnits = numUnits;
        // Zero makes advanceTaskTime work out the first run again from weekday and time, instead
        // of stepping on from the old run.
        m_scheduledRun.setTime(0);
    }

    public long advanceTaskTime() throws SchedulerException
    {
        long now = MTSManager.getTime();
        Calendar next = Calendar.getInstance();
        // 0 means no run has been worked out yet, either initially or after setTaskTiming.
        if (m_scheduledRun.getTime() == 0)
        {
            next.setTimeInMillis(now);
            // Setting the weekday moves within the current week, possibly into the past. The loop
            // below then steps forward by the interval; 0 keeps today.
            if (m_weekday > 0)
                next.set(Calendar.DAY_OF_WEEK, m_weekday);
            next.set(Calendar.HOUR_OF_DAY, m_hour);
            next.set(Calendar.MINUTE, m_minutes);
            next.set(Calendar.SECOND, m_seconds);
            next.set(Calendar.MILLISECOND, 0);
            // a first time that has passed today waits for the next interval
            while (next.getTimeInMillis() < now)
                next.add(getCalendarField(), m_numUnits);
        }
        else
        {
            next.setTimeInMillis(m_scheduledRun.getTime());
            // <= rather than <: a run at exactly now has already happened. Missed runs are
            // skipped, not caught up: a 10:00 run every 15 MINUTES with now at 10:40 gives 10:45.
            while (next.getTimeInMillis() <= now)
                next.add(getCalendarField(), m_numUnits);
        }
        m_scheduledRun.setTime(next.getTimeInMillis());
        return m_scheduledRun.getTime();
    }

    private int getCalendarField() throws SchedulerException
    {
        // Checked first because a 0 or negative interval would never move the time past now, and
        // the loops in advanceTaskTime would not end.
        if (m_numUnits <= 0)
            throw new SchedulerException("Interval " + m_numUnits + " not legal ");
        if ("SECONDS".equals(m_timeUnits))
            return Calendar.SECOND;
        if ("MINUTES".equals(m_timeUnits))
            return Calendar.MINUTE;
        if ("HOURS".equals(m_timeUnits))
            return Calendar.HOUR_OF_DAY;
        if ("DAYS".equals(m_timeUnits))
            return Calendar.DAY_OF_MONTH;
        if ("WEEKS".equals(m_timeUnits))
            return Calendar.WEEK_OF_YEAR;
        if ("MONTHS".equals(m_timeUnits))
            return Calendar.MONTH;
        throw new SchedulerException("Time units " + m_timeUnits + " not legal ");
    }

    public boolean isTaskFinished()
    {
        // Finished only once the MTS context exists and its terminate flag is set.
        return getContext() != null && getContext().getTerminateFlag();
    }

    protected boolean shouldProcessRun()
    {
        return true;
    }

    protected void preProcessRun() throws PssInternalException
    {
        try
        {
            // Each run gets a new job group, which postProcessRun ends.
            m_jobGroup = JobGroup.produce(m_alarmId);
        }
        catch (Exception e)
        {
            throw new SchedulerException("unable to start the job group of alarm " + m_alarmId, e);
        }
    }

    protected void postProcessRun() throws PssInternalException
    {
        // Null when no group was ever produced.
        if (m_jobGroup == null)
            return;
        try
        {
            m_jobGroup.setFinished();
        }
        catch (Exception e)
        {
            throw new SchedulerException("unable to end the job group of alarm " + m_alarmId, e);
        }
    }
}
