/*
 * Runs one product's scheduled tasks on its own thread. Run reads the task list from the registry,
 * then loops: it starts the tasks that are due and waits until the earliest next due time. A
 * single monitor object is handed to every task, and the loop waits on it between rounds, so a
 * task thread that ends can wake the loop early. An empty task list or a failed configuration read
 * ends the thread before the loop starts.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * This class is the driver of the scheduler.
 * It runs the scheduled tasks of a product, as configured in the registry.
 */


public class Scheduler extends Thread {

    public static final String REGISTRY_PATH = "/registry/products/infrastructure/scheduler/products/";

    private String m_productCode;
    private long m_nextRun;
    /**
     * This monitor is shared with the tasks through handle. Tasks that cap their thread count pass
     * it to their threads, and those threads notify it when they finish.
     */
    private Object threadsMonitor = new Object();
    /**
     * Stays null until run has read the configuration.
     */
    private SchedulerTasks m_tasks = null;
    private boolean m_stopRunning;

    /**
     * constructor
     *
     * @param productCode - the product code
     */
    public Scheduler(String productCode, boolean daemon) {
        m_stopRunning = false;
        m_productCode = productCode;
        Schedulers.add(this);
        setDaemon(daemon);
    }

    public void run() {
        try {
            doWork();
        } catch (Throwable e) {
            SchedulerLogger.log(e, Level.SEVERE, "1001301");
        }
    }

    private void doWork() throws PssInternalException {

        setName("scheduler_" + m_productCode);

        String path = REGISTRY_PATH + m_productCode;
        Element config = getConfiguration(path);
        m_tasks = new SchedulerTasks(config);

        // An empty task list ends the thread here. The configuration is read only once, so nothing
        // will be scheduled later.
        if (m_tasks.getSize() == 0) {
            SchedulerLogger.log(Level.INFO, "1001302");
            return;
        }

        while (!m_stopRunning) {

            setName("scheduler_" + m_productCode);

            // A failing round is logged and the loop goes on, so one bad round never stops the
            // scheduler.
            try {
                runTasks(m_tasks);
            } catch (InfraException e) {
                SchedulerLogger.log(e, Level.SEVERE, "1001300");
            } catch (Throwable e) {
                System.err.println("\n\nThrowable in scheduler\n");
                e.printStackTrace();
            }

            try {
                waitForNextRun();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    private Element getConfiguration(String path) throws PssInternalException {

        Throwable exception = null;
        Element config = null;
        // Makes up to 10 attempts with a 2 second sleep after each failure, so it gives up after
        // about 20 seconds and throws with the last failure as the cause.
        for (int i = 0; i < 10; i++) {

            try {
                config = QuickRegistry.getTree(path, "./infra/scheduler/" + m_productCode + ".xml");
                return config;
            } catch (PssInternalException e) { //the registry is probably not up yet. try again later.

                exception = e;
                SchedulerLogger.log(e, Level.FINE, "1001301");
            }

            EnhancedTime.sleep(2 * 1000);
        }

        throw new InfraException(exception, "Unable to read scheduler configuration from registry");
    }

    private void runTasks(SchedulerTasks tasks) throws PssInternalException {

        SchedulerLogger.debug("starting runTasks");
        // Caps the next wake-up at 10 minutes from now, and each task's returned time can only
        // lower it. For example, tasks due in 30 seconds and in 5 minutes set it to 30 seconds
        // from now. A task that throws does not change it.
        m_nextRun = System.currentTimeMillis() + (10 * 60 * 1000);

        for (SchedulerTask task : tasks.getList()) {

            try {
                long taskNextRun = task.handle(threadsMonitor);
                if (taskNextRun < m_nextRun) {
                    m_nextRun = taskNextRun;
                }
            } catch (Exception e) {
                SchedulerLogger.debug("error in scheduler");
                SchedulerLogger.log(e, Level.SEVERE, "1001303");
            }
        }
    }

    private void waitForNextRun() {
        long timeToWait = m_nextRun - System.currentTimeMillis();
        // Non-positive waits are skipped for two reasons. An overdue time should start the next
        // round at once, and Object.wait(0) would block until notified instead of returning.
        if (timeToWait > 0) {
            doWaiting(timeToWait);
        }
    }

    private void doWaiting(long timeToWait) {
        synchronized (threadsMonitor) {
            try {
                SchedulerLogger.debug("waiting " + timeToWait);
                // Returns at the due time, or earlier when a finishing task thread calls notifyAll
                // on this monitor. An interrupt is swallowed and simply ends the wait.
                threadsMonitor.wait(timeToWait);
            } catch (java.lang.InterruptedException e) {
            }
        }
    }

    /**
     * this method prints the status of the scheduler's tasks
     *
     * @param out - stream to write to
     */
    public void printStatus(PrintStream out) {
        out.println("tasks list");
        // Lists no tasks if called before run() has loaded them, since m_tasks starts null.
        SchedulerTasks tasks = m_tasks;
        if (tasks == null) {
            return;
        }
        for (SchedulerTask task : tasks.getList()) {
            task.printStatus(out);
        }
    }

    /**
     * This method sets the stop running flag
     *
     * @param stopRunnung - stop running flag
     */
    public void setStopRunning(boolean stopRunnung) {
        // The flag is checked only at the top of each round, so a stop takes effect after the
        // current wait ends.
        m_stopRunning = stopRunnung;
    }
}
