package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.util.logger.Level;

/**
 * This class serves for running scheduled classes.
 */
public class SchedulerThread extends Thread {

    Runnable m_runnable;
    Object m_monitor;

    /**
     * Constructor of the {@link SchedulerThread}
     *
     * @param runnable {@link Runnable} objecy to be used to construct the thread
     * @param name     the name of the specified thread
     * @param monitor  {@link Object} of the monitor
     */
    public SchedulerThread(Runnable runnable, String name, Object monitor) {
        super(name);
        m_runnable = runnable;
        m_monitor = monitor;
    }

    /**
     * run the specified class and the associated notification
     */
    public void run() {
        runIt();
        // Runs even when the task throws an Exception, so the scheduler is always woken; an Error
        // skips it.
        notifyEnd();
    }

    /**
     * run the request class
     */
    private void runIt() {
        try {
            m_runnable.run();
        } catch (Exception e) {
            SchedulerLogger.log(e, Level.SEVERE, "1001300");
        }
    }

    /**
     * notify that the task/ scheduler has ended
     */
    private void notifyEnd() {
        if (m_monitor == null) {
            return;
        }
        synchronized (m_monitor) {
            m_monitor.notifyAll();
        }
    }

}
