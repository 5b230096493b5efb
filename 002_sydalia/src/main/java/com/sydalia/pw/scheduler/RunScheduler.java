package com.sydalia.pw.scheduler;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The thread of the warehouse scheduler: it starts the scheduler of the focal point and then
 * refreshes its events every minute, so that events added, changed or disabled in the database
 * take effect. The thread ends when the scheduler is stopped or fails; the manager then starts a
 * new one.
 */
public class RunScheduler extends Thread
{
    private static final long REFRESH_INTERVAL = 60000L;

    private static final Logger m_logger = LogService.loadLogger("com.sydalia.pw.scheduler", null, "PW", "FP", null, null, false, null);

    private String m_focal;
    private volatile boolean m_stopped = false;

    public RunScheduler()
    {
        this(Scheduler.DEFAULT_FOCALPOINT);
    }

    public RunScheduler(String focal)
    {
        m_focal = focal;
    }

    public void run()
    {
        try
        {
            Scheduler scheduler = Scheduler.getInstance(m_focal);
            scheduler.startScheduler();
            // m_stopped is volatile so that a flag set by stopScheduler on another thread is seen
            // here.
            while (!m_stopped)
            {
                Thread.sleep(REFRESH_INTERVAL);
                // Checked again after the sleep, so a stop that came during it skips the refresh.
                if (!m_stopped)
                    scheduler.refresh();
            }
        }
        catch (InterruptedException e)
        {
            // stopped
        }
        catch (SchedulerException e)
        {
            // Any scheduler failure ends the thread once it is logged.
            m_logger.log(Level.SEVERE, "-1", null, null, e);
        }
    }

    /**
     * Stops the refreshes and pauses the scheduler's tasks.
     */
    public void stopScheduler()
    {
        m_stopped = true;
        // Wakes the thread from its sleep, so it ends without waiting out the minute.
        interrupt();
        try
        {
            Scheduler.getInstance(m_focal).stopScheduler();
        }
        catch (SchedulerException e)
        {
            m_logger.log(Level.SEVERE, "-1", null, null, e);
        }
    }
}
