package com.sydalia.javaperf.tac.util;

import java.util.ArrayList;

/**
 * The tasks of a Timer, kept in order of their next execution time. Callers lock the queue.
 */
class TaskQueue {
   private final ArrayList tasks = new ArrayList();

   void add(TimerTask task) {
      int index = tasks.size();
      // Steps back only past later tasks, so tasks due at the same time run in the order they were
      // scheduled.
      while (index > 0 && ((TimerTask) tasks.get(index - 1)).nextExecutionTime > task.nextExecutionTime) {
         index--;
      }
      tasks.add(index, task);
   }

   TimerTask getMin() {
      // Throws IndexOutOfBoundsException on an empty queue; check isEmpty first.
      return (TimerTask) tasks.get(0);
   }

   void removeMin() {
      tasks.remove(0);
   }

   /**
    * Moves the first task to its new execution time.
    */
   void rescheduleMin(long newTime) {
      // Taken out and added again, so the queue stays in time order.
      TimerTask task = (TimerTask) tasks.remove(0);
      task.nextExecutionTime = newTime;
      add(task);
   }

   boolean isEmpty() {
      return tasks.isEmpty();
   }

   void clear() {
      tasks.clear();
   }
}
