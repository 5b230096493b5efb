package com.sydalia.shared.multiThreads.mts;

/**
 * A command to the scheduling thread, such as ADD_TASK, TERMINATE or SHUTDOWN, with the task and
 * task key it applies to.
 */
public class Command
{
   private String commandCode;
   private Task task;
   private Object taskKey;

   /**
    * For commands that apply to no task, such as SHUTDOWN: the task and the task key are null.
    */
   public Command(String commandCode)
   {
      this(commandCode, null, null);
   }

   public Command(String commandCode, Task task, Object taskKey)
   {
      this.commandCode = commandCode;
      this.task = task;
      this.taskKey = taskKey;
   }

   public String getCommandCode()
   {
      return commandCode;
   }

   public Task getTask()
   {
      return task;
   }

   public Object getTaskKey()
   {
      return taskKey;
   }
}
