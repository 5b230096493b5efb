/*
 * Singleton thread that gets the ReportScheduler while it is being built, retrying with waits, and
 * then idles until stopScheduler is called. The constructor blocks its caller during the retries
 * and ends the JVM once the retry limit is passed. After start, run waits on the shared monitor
 * until releaseMonitor sets shouldStop and wakes it. stopScheduler shuts the scheduler down first
 * and only then releases the monitor.
 */
package com.sydalia.fs.scheduler;

import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.RegistryElement;

public class RunReportScheduler extends Thread {

    boolean shouldStop = false;
    private Object monitor = new Object();

    ReportScheduler sc = null;

    /**
     * Defaults in milliseconds and counts, replaced from the registry when loadRegisrtyParameters
     * succeeds: 15 s initial, 30 s between retries and 19 retries.
     */
    private long initial_sleep = 1000 * 15;
    private long retry_sleep = 1000 * 30;
    private long retry_count = 19;

    private static RegistryElement initSleepElement = new RegistryElement("/registry/products/foresight/focalpoint/InitSleepTime");
    private static RegistryElement retrySleepElement = new RegistryElement("/registry/products/foresight/focalpoint/RetrySleepTime");
    private static RegistryElement retryCountElement = new RegistryElement("/registry/products/foresight/focalpoint/RetryCount");

    private static RunReportScheduler rScheduler = null;

    /**
     * Synchronized so that callers racing on the first call get one instance; the first caller
     * waits through all of the constructor's retries.
     */
    public synchronized static RunReportScheduler getInstance() {
        if (rScheduler == null) {
            rScheduler = new RunReportScheduler();
        }
        return rScheduler;
    }

    RunReportScheduler() {

        int start_count = 0;

        try {
            // If the registry read fails, the error is ignored and the defaults above stay in
            // effect.
            loadRegisrtyParameters();
       } catch (Exception e) {

       }

        //start it up
        sc = null;
        while (sc == null) {
            try {
                sc = ReportScheduler.getInstance();
            } catch (Exception e) {
                start_count++;

                // With the default of 19, the 20th consecutive failure is logged and the JVM exits
                // with status -1.
                if (start_count > retry_count) {
                    ForesightLogger.log(e, ForesightLogger.SEVERE,"2510216", "Foresight initialization failed after " + start_count + " retries\n" + "Exiting the Foresight focal JVM.",new Object[]{new Integer(start_count)});
                    System.exit(-1);
                }
                synchronized (monitor) {
                    long t = System.currentTimeMillis();
                    // The loop rechecks the clock after each wakeup, so at least retry_sleep
                    // passes before the next attempt, even if the monitor is notified.
                    while (System.currentTimeMillis() < (t + retry_sleep)) {
                        try {
                            monitor.wait(retry_sleep);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

    }

    public void run() {

        try {
            while (!shouldStop) {
                try {
                    // waitMonitor returns only after shouldStop is set, so this outer loop matters
                    // only after an interrupt.
                    waitMonitor(1000 * 60 * 5); // Check whether scheduler has stopped, every 5 minutes
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
            ForesightLogger.log(e, ForesightLogger.SEVERE,"2510035", "Foresight scheduler engine has failed.");
        }
    }

    public void stopScheduler() {
        ForesightLogger.log(ForesightLogger.INFO,"2510040","Stopping Foresight Report Scheduler.");
        if (sc!=null) {
            sc.shutdown();
        }
        releaseMonitor();
        ForesightLogger.log(ForesightLogger.INFO,"2510070","Foresight Scheduler is not running.");
    }

    void waitMonitor(int millis) throws InterruptedException {
        synchronized (monitor) {
            // The loop absorbs wakeups that come before releaseMonitor has set shouldStop; the
            // five-minute timeout only rechecks the flag.
            while (!shouldStop) {
                monitor.wait(millis);
            }
        }
    }

    void releaseMonitor() {
        synchronized (monitor) {
            // The flag is set while the monitor is held and before notifyAll, so the waiter sees
            // it as soon as it wakes.
            shouldStop = true;
            monitor.notifyAll();
        }
    }


    /**
     * loadRegisrtyParameters
     *
     * @throws Exception
     */
    public void loadRegisrtyParameters() throws Exception {
      initial_sleep = initSleepElement.getLong(initial_sleep);
      retry_sleep = retrySleepElement.getLong(retry_sleep);
      retry_count = retryCountElement.getLong(retry_count);
   }



}
