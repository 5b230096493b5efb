/*
 * Runs a daemon thread that calls a subclass action once per aggregation interval until the
 * subclass reports it is no longer running, then calls cleanUp once. Each pass computes a sleep
 * either to the next multiple of the interval or to a fixed gap after the last wakeup. It sleeps
 * until that time despite early wakeups or interrupts, and passes the planned wakeup time to the
 * action. A clock reading at or before the last wakeup is waited out in small steps, and every
 * failure inside a pass is traced so the loop continues.
 */
package com.sydalia.javaperf.bootstrap.util;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

public abstract class AggIntervalTaskThread extends Thread {
    /**
     * The class object is loaded by name on first use and cached in the static field below.
     */
    private static final Trace TRACE = Trace.getInstance(AggIntervalTaskThread.classAggIntervalTaskThread == null ? AggIntervalTaskThread.classAggIntervalTaskThread = loadClass("com.sydalia.javaperf.bootstrap.util.AggIntervalTaskThread") : AggIntervalTaskThread.classAggIntervalTaskThread);
    private String taskName;
    private boolean allowReProcessingTimeslice = false;
    private boolean alignTimeSlice = true;
    static Class classAggIntervalTaskThread;

    public AggIntervalTaskThread(String taskName) {
        this.taskName = taskName;
        this.setName(taskName);
        this.setDaemon(true);
    }

    public AggIntervalTaskThread(final String taskName, final boolean alignTimeSlice) {
        this(taskName);
        this.alignTimeSlice = alignTimeSlice;
    }

    public abstract boolean isRunning();

    public abstract void aggIntervalAction(long aggIntervalTime);

    public abstract long getAggInterval();

    public void cleanUp() {
    }

    public void run() {
        long lastAggInterval = 0;

        // isRunning and getAggInterval are read on each pass, so a subclass can stop the thread or
        // change the interval between firings.
        while (isRunning()) {
            try {
                long aggInterval = getAggInterval();
                long preSleepTime = I3CommonTime.getTime();
                long sleepInterval = calculateSleepInterval(aggInterval, preSleepTime, lastAggInterval);
                long expectedWakeupTime = preSleepTime + sleepInterval;
                long wakeupTime = -1;

                // When the clock has not moved past the last wakeup, the thread sleeps a tenth of
                // the interval and retries, and does not fire the same slice twice.
                if (preSleepTime <= lastAggInterval) {
                    // When enabled and the clock moved back by more than one interval, the last
                    // wakeup is reset to now so that a later pass can fire.
                    if (allowReProcessingTimeslice && (lastAggInterval - preSleepTime > aggInterval)) {
                        lastAggInterval = preSleepTime;
                    }
                    doTrace(TraceLevel.DEBUG, "Detected time offset drift... sleeping to catch up");
                    try {
                        Thread.sleep(aggInterval / 10);
                    } catch (Exception e) {
                    }
                    continue;
                }

                // wakeupTime starts at -1 to force the first sleep; interrupts and early wakeups
                // only shorten the next sleep to the remaining time, so the action never fires
                // before expectedWakeupTime.
                while (wakeupTime < expectedWakeupTime) {
                    try {
                        doTrace(TraceLevel.DEBUG, "AggIntervalThread sleeping for " + sleepInterval + " ms");
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException ie) {
                        doTrace(TraceLevel.DEBUG, "InterruptedException: " + ie.getMessage());
                    }

                    wakeupTime = I3CommonTime.getTime();
                    doTrace(TraceLevel.DEBUG, "wakeupTime: " + wakeupTime + "expectedWakeupTime: " + expectedWakeupTime);
                    if (wakeupTime < expectedWakeupTime) {
                        sleepInterval = expectedWakeupTime - wakeupTime;
                        doTrace(TraceLevel.DEBUG, "Woke up too early; going back to sleep for " + sleepInterval + " ms");
                    }
                }

                if (wakeupTime > expectedWakeupTime) {
                    long timeLapse = wakeupTime - expectedWakeupTime;
                    if (timeLapse > 2000) {
                        doTrace(TraceLevel.DEBUG, "Thread woke up > 2s past agg interval. Time lapse was " + timeLapse + " ms.");
                    }
                }

                doTrace(TraceLevel.DEBUG, "Firing agg interval at " + wakeupTime);

                try {
                    // The action receives the planned boundary rather than the actual wakeup time,
                    // so aligned slices get exact timestamps even when the thread wakes late.
                    aggIntervalAction(expectedWakeupTime);
                } catch (Throwable t) {
                    doTrace(TraceLevel.ERROR, "Error processing agg interval: " + t.toString(), t);
                    t.printStackTrace(TRACE.getPrintStream(TraceLevel.ERROR));
                }
                // The actual wakeup time is recorded, and the unaligned mode measures its next gap
                // from it.
                lastAggInterval = wakeupTime;
            } catch (Throwable t) {
                doTrace(TraceLevel.ERROR, "Error in main loop: " + t.toString(), t);
            }
        }

        doTrace(TraceLevel.INFO, "exiting.");

        try {
            cleanUp();
        } catch (Throwable t) {
            doTrace(TraceLevel.ERROR, "Error while cleaning up", t);
        }
    }

    /**
     * Aligned mode: an interval of 60000 at time 125000 sleeps 55000 and wakes at 180000.
     * Unaligned mode: the first pass sleeps a full interval, and later passes sleep what remains
     * of it since the last wakeup, such as 60000 - (130000 - 100000) = 30000, floored at 0. An
     * interval of zero makes the aligned modulo throw, which the main loop traces.
     */
    private long calculateSleepInterval(long aggInterval, long preSleepTime, long lastAggInterval) {
        if (alignTimeSlice) {
            return aggInterval - (preSleepTime % aggInterval);    // Sleep to align with agg interval
        } else {
            if (lastAggInterval == 0) {
                return aggInterval;
            } else {
                long sleep = aggInterval - (preSleepTime - lastAggInterval);
                return sleep < 0 ? 0 : sleep;                        // Maintain fixed sleep interval
            }
        }
    }

    private void doTrace(TraceLevel level, String message) {
        if (!TRACE.isTraceLevelEnabled(level)) return;
        TRACE.log(level, taskName + ": " + message);
    }

    private void doTrace(TraceLevel level, String message, Throwable t) {
        if (!TRACE.isTraceLevelEnabled(level)) return;
        TRACE.log(level, taskName + ": " + message, t);
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, and rethrow passes any throwable on
     * unchanged without a checked-exception declaration.
     */
    static Class loadClass(String className){ try{ try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError().initCause(e);
    }}catch(Throwable t){throw rethrow(t);}}
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{throw (T)thrown;}

}
