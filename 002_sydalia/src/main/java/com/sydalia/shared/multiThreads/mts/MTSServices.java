package com.sydalia.shared.multiThreads.mts;

/**
 * The multi threads service: runs tasks in groups of limited threads, on schedule.
 */
public interface MTSServices
{
   /**
    * @throws IllegalGroupOperationException when the group exists
    */
   public void addGroup(String groupCode, int threadsLimit) throws IllegalGroupOperationException;

   /**
    * Names no group, so unlike the overload below it cannot fail on a group.
    */
   public void addTask(Object taskKey, Task task) throws IllegalMTSOperationException;

   /**
    * IllegalGroupOperationException reports a problem with the group, IllegalMTSOperationException
    * one with the service's state.
    */
   public void addTask(Object taskKey, Task task, String groupCode) throws IllegalGroupOperationException, IllegalMTSOperationException;

   /**
    * Stops the task of that key and forgets it.
    */
   public void terminate(Object taskKey) throws IllegalMTSOperationException;

   /**
    * Schedules the task of that key again from its interval.
    */
   public void reschedule(Object taskKey) throws IllegalMTSOperationException;

   /**
    * Runs the task of that key again now.
    */
   public void resample(Object taskKey) throws IllegalMTSOperationException;

   public void terminateAll();

   public void shutdown();
}
