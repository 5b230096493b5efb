package com.sydalia.shared.multiThreads.mts;

/**
 * Told of each change in the life cycle of a task.
 */
public interface MTSListener
{
   /**
    * Called at each change; lifeCycle names the stage the task has reached.
    */
   public void notifyLifeCycle(Object taskKey, Task task, String lifeCycle);
}
