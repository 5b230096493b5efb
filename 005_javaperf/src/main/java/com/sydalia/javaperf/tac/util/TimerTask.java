package com.sydalia.javaperf.tac.util;

/**
 * A task that a Timer runs once or repeatedly.
 */
public abstract class TimerTask implements Runnable {
   /**
    * Guards state, nextExecutionTime and period.
    */
   final Object lock = new Object();

   /**
    * 0 not yet scheduled, 1 scheduled, 2 executed (a task run once), 3 cancelled.
    */
   int state = 0;

   /**
    * Time in milliseconds, on the timer's clock, of the next run.
    */
   protected long nextExecutionTime;

   /**
    * Milliseconds between runs: positive for a fixed rate, negative for a fixed delay, 0 to run once.
    */
   long period = 0;

   protected TimerTask() {
   }

   public abstract void run();

   /**
    * Cancels this task; a run in progress ends normally.
    * @return true if this stops a scheduled run.
    */
   public boolean cancel() {
      synchronized (lock) {
         // Only a scheduled task reports true; a task already run or cancelled gives false.
         boolean scheduled = (state == 1);
         // Set in every state, so a cancelled task never runs again.
         state = 3;
         return scheduled;
      }
   }

   public long getNextExecutionTime() {
      // Read under the task lock, as Timer writes it under that lock.
      synchronized (lock) {
         return nextExecutionTime;
      }
   }
}
