package com.sydalia.javaperf.tac.util;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

/**
 * A timer that takes its current time from I3CommonTime and can optionally
 * check for early wake-ups and late task execution.
 */
public class I3Timer extends Timer {

   /**
    * Creates an instance of an I3Timer object.
    */
   public I3Timer() {
      // Runs as a daemon thread, so a pending schedule never keeps the JVM alive on its own.
      super(true);
      // Timer's trace is replaced so log lines from this timer carry the I3Timer subsystem.
      setTrace(Trace.getInstance(I3Timer.class));
   }

   /**
    * Sets the maximum acceptable lateness of a task after it becomes eligible for execution. This is an absolute value in milliseconds.
    * For example if the maxLatenessThreshold is set to 3000 and a task becomes eligible for execution, and 3500 milliseconds have passed since
    * it should have begun and it is still not able to execute, its execution will be aborted.
    * @param maxLateThreshold the new maximum threshold in milliseconds.
    */
   public void setMaxLatenessThreshold(long maxLateThreshold) {
      // Stored on the shared timer thread and read on the next fire, so a change applies to tasks
      // already queued.
      thread.setMaxLatenessThreshold(maxLateThreshold);
   }

   /**
    * Gets the currently set maximum acceptable lateness of a task as set through the setMaxLatenessThreshold() method.
    * The default value is 60000 milliseconds or 60 seconds.
    * Note that if the early timer and check feature is disabled, the maximum lateness threshold is tracked but not used.
    * @return the current maximum lateness threshold in milliseconds for I3 timer.
    * @see #setMaxLatenessThreshold(long)
    */
   public long getMaxLatenessThreshold() {
      return thread.getMaxLatenessThreshold();
   }

   /**
    * Sets the minimum amount of time that I3Timer should wait. In some cases setting this value too low can cause the
    * timer thread to be rescheduled too often.
    * @param minWaitTime the new amount of time to wait in milliseconds.
    */
   public void setMinimumWaitTime(long minWaitTime) {
      // Only the early wake-up loop uses this value as its wait floor; the first wait always uses
      // the exact time left.
      thread.setMinimumWaitTime(minWaitTime);
   }

   /**
    * Gets the minimum amount of time in milliseconds that the timer will wait for a scheduled task to come due.
    * This will effectively only be used if the early and late checks are enabled.
    * @return the minimum wait time of the I3 thread in milliseconds.
    * @see #setMinimumWaitTime(long)
    */
   public long getMinimumWaitTime() {
      return thread.getMinimumWaitTime();
   }

   /**
    * Sets whether the early timer and check will be enabled. The default is disabled.
    * When enabled, after waking up the timer thread will check the current time as reported by I3CommonTime against the next
    * scheduled execution time. If the current time is past the scheduled time, the task will execute. If the current time is less than the scheduled time, then
    * the timer will wait again until the current time is greater than or equal to the next scheduled execution time. The minimum interval between performing
    * these checks is 10 milliseconds, but can be changed through setMinimumWaitTime(). This is to protect against an infinite wait loop.
    * @param timerEarlyAndLateChecksEnabled true to enable the early timer and late check, false otherwise.
    */
   public void setTimerEarlyAndLateChecksEnabled(boolean timerEarlyAndLateChecksEnabled) {
      // Read on every loop pass, so switching it affects the next wait or fire without
      // rescheduling tasks.
      thread.setTimerEarlyAndLateChecksEnabled(timerEarlyAndLateChecksEnabled);
   }

   /**
    * Checks if the timer's early and late checks have been enabled. The default value is disabled or false.
    * @return true if the early time and late check is set to run, false otherwise.
    */
   public boolean isTimerEarlyAndLateChecksEnabled() {
      return thread.isTimerEarlyAndLateChecksEnabled();
   }

   /*
    * Gets the current time in milliseconds.
    * @return the current time from I3CommonTime in milliseconds.
    */
   public long currentTimeMillis() {
      // Called several times per loop pass, so this DIAGNOSTIC line is emitted far more often than
      // tasks run.
      getTrace().log(TraceLevel.DIAGNOSTIC, "calling currentTimeMillis from I3Timer");
      // Every due check and lateness check in the timer thread reads this clock, not
      // System.currentTimeMillis.
      return I3CommonTime.getTime();
   }

}
