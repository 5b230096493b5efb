package com.sydalia.shared.multiThreads.mts;

/**
 * What a task knows of its current run.
 */
public interface TaskContext
{
   /**
    * @return the reason why the task runs
    */
   public String getScheduleReason();

   /**
    * @return whether the task is to be terminated
    */
   public boolean getTerminateFlag();
}
