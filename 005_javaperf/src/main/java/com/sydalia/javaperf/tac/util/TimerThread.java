package com.sydalia.javaperf.tac.util;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Date;

/**
 * This "helper" class implements the timer's task execution thread, which
 * waits for tasks on the timer queue, executes them when they fire,
 * reschedules repeating tasks, and removes cancelled tasks and spent
 * non-repeating tasks from the queue.
 */
class TimerThread extends Thread {
   /**
    * While true, the thread keeps waiting for new tasks. Once false, the
    * thread exits as soon as the queue is empty.
    */
   boolean newTasksMayBeScheduled = true;

   /**
    * Our Timer's queue.
    */
   private TaskQueue queue;

   /**
    * Our timer instance, can be Timer or I3Timer
    */
   private Timer timer;

   /**
    * The trace object to use for debugging.
    */
   private Trace trace = Trace.getInstance(TimerThread.class);

   /**
    * Used to signal whether this timer will perform early and late timer checks.
    */
   private boolean timerEarlyAndLateChecksEnabled;

   /**
    * Maximum lateness in milliseconds after which a due task is skipped.
    */
   private long maxLatenessThreshold = 60000L;

   /**
    * The smallest amount of time the timer will wait on the queue before checking times again.
    */
   private long minimumWaitTime = 10;

   /**
    * Creates an instance of a TimerThread with a reference to a TaskQueue.
    * @param queue the TaskQueue to store scheduled tasks in.
    */
   TimerThread(TaskQueue queue) {
      // The timer reference is set later through setTimer; mainLoop calls timer.currentTimeMillis,
      // so it must be set before the thread starts.
      this.queue = queue;
   }

   /**
    * Sets the maximum acceptable lateness of a task after it becomes eligible for execution. This is an absolute value in milliseconds.
    * For example if the maxLatenessThreshold is set to 3000 and a task becomes eligible for execution, and 3500 milliseconds have passed since
    * it should have begun and it is still not able to execute, its execution will be aborted.
    * @param maxLateThreshold the new maximum threshold in milliseconds.
    */
   public void setMaxLatenessThreshold(long maxLateThreshold) {
      maxLatenessThreshold = maxLateThreshold;
   }

   /**
    * Gets the currently set maximum acceptable lateness of a task as set through the setMaxLatenessThreshold() method.
    * The default value is 60000 milliseconds or 60 seconds.
    * Note that if the early timer and check feature is disabled, the maximum lateness threshold is tracked but not used.
    * @return the current maximum lateness threshold in milliseconds.
    * @see #setMaxLatenessThreshold(long)
    */
   public long getMaxLatenessThreshold() {
      return maxLatenessThreshold;
   }

   /**
    * Sets the minimum amount of time that I3Timer should wait. In some cases setting this value too low can cause the
    * timer thread to be rescheduled too often.
    * @param minWaitTime the new amount of time to wait in milliseconds.
    */
   public void setMinimumWaitTime(long minWaitTime) {
      minimumWaitTime = minWaitTime;
   }

   /**
    * Gets the minimum amount of time in milliseconds that the timer will wait for a scheduled task to come due.
    * This will effectively only be used if the early and late checks are enabled.
    * @return the minimum wait time of the I3 thread in milliseconds.
    * @see #setMinimumWaitTime(long)
    */
   public long getMinimumWaitTime() {
      return minimumWaitTime;
   }

   /**
    * Sets a reference to the timer using this thread.
    * @param timer the timer using this thread.
    */
   public void setTimer(Timer timer) {
      this.timer = timer;
   }

   /**
    * Sets whether the early timer and check will be enabled.
    * The default is disabled.
    * When enabled, after waking up the thread will check the current time as reported by the
    * timer against the next scheduled execution time. If the current
    * time is past the scheduled time, the task will execute. If the current time is less than the
    * scheduled time, then the timer will wait again until the current time is greater than or equal
    * to the next scheduled execution time. The minimum interval between performing these checks is 10
    * milliseconds, but can be changed through setMinimumWaitTime(). This is to protect against an
    * infinite wait loop.
    * @param timerEarlyAndLateChecksEnabled true to enable the early timer and late check, false otherwise.
    */
   public void setTimerEarlyAndLateChecksEnabled(boolean timerEarlyAndLateChecksEnabled) {
      this.timerEarlyAndLateChecksEnabled = timerEarlyAndLateChecksEnabled;
   }

   /**
    * Checks if the timer's early and late checks have been enabled. The default value is disabled or false.
    * @return true if the early time and late check is set to run, false otherwise.
    */
   public boolean isTimerEarlyAndLateChecksEnabled() {
      return timerEarlyAndLateChecksEnabled;
   }

   /**
    * Sets the trace object used to log debug messages.
    * @param trace the trace to use for trace messages.
    */
   public void setTrace(Trace trace) {
      this.trace = trace;
   }

   /**
    * Returns the trace object used to log debug messages.
    * @return the trace for debug messages.
    */
   public Trace getTrace() {
      return trace;
   }

   /**
    * Runs the {@link #mainLoop()} method and clears the queue once it ends.
    */
   public void run() {
      // Any exit from mainLoop, normal or by a task's exception, falls through to the cleanup
      // below.
      try {
         mainLoop();
      } finally {
         // Someone killed this Thread, behave as if Timer cancelled
         synchronized (queue) {
            // Cleared under the queue lock so a scheduler holding that lock sees the timer as
            // dead, not a half-stopped state.
            newTasksMayBeScheduled = false;
            queue.clear();  // Eliminate obsolete references
         }
      }
   }

   /*
    * This is a convenience method that will determine the value of the time
    * to wait for the next iteration. It uses a combination of {@link #getMinimumWaitTime()}
    * and the value determined by calculating the difference between the current time and the
    * next scheduled execution time. It will take the larger of the 2 values (in case the
    * next scheduled execution time is less than the current time).
    * @param executionTime the next scheduled execution time in milliseconds.
    * @param timeAfterWait the current time of the timer in milliseconds.
    * @return the time to wait.
    */
   private long getWaitTime(long executionTime, long timeAfterWait) {
      long waitTime = getMinimumWaitTime();

      // Example: execution at 1000, now 995, minimum 10 gives 10, not 5; now 900 gives 100.
      if ((executionTime - timeAfterWait) > waitTime){
         waitTime = executionTime - timeAfterWait;
      }
      return waitTime;
   }

   /**
    * check if the task has exceeded the maximum lateness threshold.
    * @param scheduledExecutionTime the proper execution time of the task on the timer queue.
    * @return true if the lateness exceeds the threshold, false otherwise.
    */
   private boolean exceedsMaxLateThreshold(long scheduledExecutionTime) {
      // calculate lateness
      long lateness = timer.currentTimeMillis() - scheduledExecutionTime;
      boolean tooLate = false;

      // An early or exactly on-time task never counts as late, whatever the threshold.
      if (lateness > 0) {
         // if the lateness value is greater than the maximum threshold, abort the task.
         if (lateness > getMaxLatenessThreshold()) {
            tooLate = true;
         }

      }

      return tooLate;
   }

   /**
    * The main timer loop. (See class comment.)
    */
   private void mainLoop() {
      while (true) {
         try {
            TimerTask task;
            TimerTask origTask = null;
            long executionTime = 0;

            boolean taskFired;
            synchronized (queue) {
               // Wait for queue to become non-empty
               while (queue.isEmpty() && newTasksMayBeScheduled) {
                  // Released by notify when a task is added or the timer is cancelled; an
                  // interrupt lands in the catch below and the loop starts over.
                  queue.wait();
               }

               // Reached only after newTasksMayBeScheduled went false with nothing left queued.
               if (queue.isEmpty()) {
                  // No one can ever schedule a task
                  break;
               }

               // Queue nonempty; look at first evt and do the right thing
               long currentTime;
               origTask = queue.getMin();
               synchronized (origTask.lock) {
                  // State 3 is treated as cancelled; the task is dropped without running and the
                  // next head is examined.
                  if (origTask.state == 3) {  // cancelled
                     queue.removeMin();
                     continue;  // No action required, poll queue again
                  }
                  currentTime = timer.currentTimeMillis();
                  executionTime = origTask.getNextExecutionTime();
                  // Assignment inside the test: taskFired records whether the head was due, and is
                  // read after the lock is dropped.
                  if (taskFired = (executionTime <= currentTime)) {
                     if (origTask.period == 0) {  // Non-repeating, remove
                        queue.removeMin();
                        origTask.state = 2;  // executed
                     } else { // Repeating task, reschedule
                        // A negative period counts from now, so it keeps a fixed delay; a positive
                        // one counts from the last scheduled time, so it keeps a fixed rate.
                        // Example: period -500 at now 2030 gives 2530; period 500 from 2000 gives
                        // 2500.
                        long reschedTime = (origTask.period < 0 ?
                            currentTime - origTask.period
                            : executionTime + origTask.period);
                        getTrace().log(TraceLevel.VERBOSE, "    mainLoop:  rescheduling for: " + new Date(reschedTime));
                        queue.rescheduleMin(reschedTime);
                     }
                  }
               }
               if (!taskFired) { // Task hasn't yet fired; wait
                  // Always positive here since executionTime > currentTime, so this never becomes
                  // an unbounded wait(0).
                  queue.wait(executionTime - currentTime);

                  // check if early execution and late threshold checks have been enabled
                  if (isTimerEarlyAndLateChecksEnabled()){
                     getTrace().log(TraceLevel.VERBOSE, "    mainLoop:  time checks enabled");
                     // remember the current time after the wait
                     long timeAfterWait = timer.currentTimeMillis();

                     // Keeps holding the queue lock until the clock reaches the execution time, so
                     // an early wake-up from notify or the OS does not fire the task ahead of
                     // time. Stops early if the head task changes or is cancelled.
                     while (executionTime > timeAfterWait && !queue.isEmpty()
                           && queue.getMin() == origTask && origTask.state != 3) {
                        getTrace().log(TraceLevel.DEBUG, "    Timer woke up early. Starting a wait at:  " + timer.currentTimeMillis());
                        getTrace().log(TraceLevel.DEBUG, "    Next execution is scheduled for:  " + executionTime);
                        // The minimum wait floor stops this loop from spinning when only a few
                        // milliseconds remain.
                        queue.wait(getWaitTime(executionTime, timeAfterWait));
                        timeAfterWait = timer.currentTimeMillis();
                        getTrace().log(TraceLevel.DEBUG, "    Finished waiting:  " + timeAfterWait);
                     }
                  }
               }
            }
            // Runs outside the queue lock so a long task does not block scheduling or cancel
            // calls.
            if (taskFired)  {
               // Task fired; run it, holding no locks
               // if the check is enabled, execute the logic
               if (isTimerEarlyAndLateChecksEnabled()){
                  // Uses the execution time read before the reschedule, so for a repeating task
                  // this measures lateness against the slot that just fired.
                  if(!exceedsMaxLateThreshold(executionTime)) {
                     getTrace().log(TraceLevel.VERBOSE, "    Executing scheduled task.");
                     task = origTask;
                     task.run();
                  }
                  else {
                     // if late check is enabled and triggered, skip the execution.
                     getTrace().log(TraceLevel.DEBUG, "    Scheduled task was executed too late! Aborting");
                  }
               }
               // if the check is not enabled, just run the task
               else {
                  task = origTask;
                  task.run();
               }
            }
         } catch(InterruptedException e) {
         }
      }
   }

}
