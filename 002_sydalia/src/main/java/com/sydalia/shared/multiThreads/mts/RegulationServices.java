package com.sydalia.shared.multiThreads.mts;

/**
 * Limits how many tasks of each group run at once.
 */
public interface RegulationServices
{
   /**
    * threadsLimit caps the tasks of the group running at once; each task given to executeTask
    * holds a thread until returnTask.
    */
   public void addGroup(String groupCode, int threadsLimit) throws IllegalGroupOperationException;

   public boolean isGroupExists(String groupCode);

   /**
    * Runs the task when its group has a free thread, or queues it, first when urgent.
    */
   public void executeTask(String groupCode, Task task, boolean urgent) throws IllegalGroupOperationException;

   /**
    * A task of the group is done, freeing a thread of the group.
    */
   public void returnTask(String groupCode) throws IllegalGroupOperationException;
}
