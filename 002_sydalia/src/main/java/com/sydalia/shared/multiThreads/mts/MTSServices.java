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
    * Runs the task of that key again now.
    */
   public void resample(Object taskKey) throws IllegalMTSOperationException;

   public void terminateAll();

   public void shutdown();
}
