package com.sydalia.javaperf.tac.util;

import com.sydalia.javaperf.trace.Trace;

/**
 * Runs TimerTasks on one background thread (a TimerThread), at times read from currentTimeMillis(),
 * which a subclass such as I3Timer may take from another clock.
 */
public class Timer {
   /**
    * The scheduled tasks, shared with the thread.
    */
   final TaskQueue queue = new TaskQueue();

   /**
    * The thread that runs the tasks.
    */
   final TimerThread thread = new TimerThread(queue);

   /**
    * Creates a timer and starts its thread.
    * @param isDaemon true to run the thread as a daemon.
    */
   public Timer(boolean isDaemon) {
      // Set before the thread starts, so the thread has its timer from the start.
      thread.setTimer(this);
      thread.setDaemon(isDaemon);
      // The thread already runs when a subclass's constructor body begins.
      thread.start();
   }

   public void setThreadName(String name) {
      thread.setName(name);
   }

   public void setTrace(Trace trace) {
      thread.setTrace(trace);
   }

   public Trace getTrace() {
      return thread.getTrace();
   }

   /**
    * Returns the time that the tasks are scheduled against, in milliseconds.
    */
   public long currentTimeMillis() {
      return System.currentTimeMillis();
   }

   /**
    * Runs the task after delay milliseconds, then every period milliseconds counted from its first
    * scheduled time.
    */
   public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
      if (delay < 0) {
         throw new IllegalArgumentException("Negative delay.");
      }
      if (period <= 0) {
         throw new IllegalArgumentException("Non-positive period.");
      }
      synchronized (queue) {
         // Refuses new tasks once the thread no longer takes them.
         if (!thread.newTasksMayBeScheduled) {
            throw new IllegalStateException("Timer already cancelled.");
         }
         synchronized (task.lock) {
            // A task is scheduled only once; only state 0 is accepted.
            if (task.state != 0) {
               throw new IllegalStateException("Task already scheduled or cancelled");
            }
            // Uses currentTimeMillis(), so a subclass's clock sets the time; e.g. delay 500 at
            // 10000 gives 10500.
            task.nextExecutionTime = currentTimeMillis() + delay;
            task.period = period;
            task.state = 1;
         }
         queue.add(task);
         // Wakes the thread only when this task is now first, the only case in which its wait gets
         // shorter.
         if (queue.getMin() == task) {
            queue.notify();
         }
      }
   }
}
