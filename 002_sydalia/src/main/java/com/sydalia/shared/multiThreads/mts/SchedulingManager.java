package com.sydalia.shared.multiThreads.mts;

import EDU.oswego.cs.dl.util.concurrent.Channel;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * Scheduling manager class, handle task scheduling
 * 
 */
public class SchedulingManager
{
   /**
    * MTS logger 
    */
   protected static LogServices rlogger = LogWizard.getLoggerLocal("com.sydalia.shared.multiThreads.mts", 
                                                                    "IN", 
                                                                    "INBA", true);

   /**
    * Scheduling thread
    */
   private SchedulingThread    schedulingThread     = null;
   

   /**
    * @return scheduling thread
    */
   public SchedulingThread getSchedulingThread(){
      return this.schedulingThread;
   }
   
   /**
    * Sleeping queue, contain the task waiting for wake up (by schedule time)
    */
   private TreeMap     <TaskTimeKey, Task>             sleepingQueue        = null;
   
  /**
   * @return handle on the sleeping queue of tasks with their nextActivationTime
   */
   public TreeMap     <TaskTimeKey,Task>              getSleepingQueue(){
	   return this.sleepingQueue;
   }
   /**
    * Scheduling channel for internal communication
    */
   protected Channel            schedulingChannel    = null; 
   
   
   /**
    * Regulation manager 
    */
   private RegulationServices   regulationManager    = null;
   
   /**
    * Task map
    */
   private Map<?,?>                tasksMap             = null;

   /**
    * c'tor for scheduling manager
    * 
    * @param                channel                   scheduling channel (used to exchange commands with scheduling thread)
    * @param                regulationManagerParam    regulation manager
    * @param                tasksMapParam             newly created task map 
    */
   public SchedulingManager(Channel channel, RegulationServices regulationManagerParam, Map<?,?> tasksMapParam )
   {
      // Initialization
      schedulingChannel = channel;
      regulationManager = regulationManagerParam;
      tasksMap          = tasksMapParam; 
      
      // Set data
      sleepingQueue = new TreeMap   <TaskTimeKey,Task>();
      
      // Start scheduling thread
      this.schedulingThread = new SchedulingThread();
      // The thread starts inside the constructor, so it may read sleepingQueue and
      // schedulingChannel immediately; both must be assigned before this line.
      this.schedulingThread.start();

      // Log module creation + thread starting
      if (rlogger.finerActive() == true){
         rlogger.finer("2050800: Scheduling module created");     
         rlogger.finer("2050801: Scheduling thread started"); 
      }
   }

   /**
    * Return task upon completion 
    * @param task   task to return
    */  
	public void returnTask(Task task){

	    // Log return task
		if (rlogger.finerActive() == true){
			// Logging runs before the group release, so the task key and name are still set here
			// even when the task is about to be terminated.
			rlogger.finer("2050802: Task "+task.getTaskKey()+"("+task.getTaskName()+") returned");
		}  

		// Release task groups
	
	    try
	    {
	       // The group slot is released before any rescheduling decision, so a task that goes
	       // straight back to executeTask competes for its group again like any other task.
	       regulationManager.returnTask(task.getGroupCode());
	    }
	    catch(IllegalGroupOperationException e)
	    {
	       rlogger.log(1,"2050803",e);
	    }     
       
        // Check Termination flag
		if (task.getContext().getTerminateFlag()){
		   // Termination takes priority over a pending resample; a task flagged both ways is
		   // terminated and never resampled.
		   terminateTask(task.getTaskKey());
		}
	        
		// Check resample flag
		else if (task.getResampleFlag()){
		   // The flag is cleared before executeTask so one RESAMPLE request yields exactly one
		   // extra run.
		   task.setResampleFlag(false); 
		   executeTask(task,Task.RESAMPLE);
		}
		
		// Otherwise, schedule task
		else{
		   scheduleTask(task);
		}    
	}
	
   /**
    * Reschedule task by its next schedule time
    * @param task   task to schedule
    */
   public void scheduleTask(Task task){


	  // Set next schedule time
	  task.updateNextScheduleTime();
     
      // updateNextScheduleTime assigns a fresh serial, so the key must be updated before
      // insertion; changing the key of an entry already in the TreeMap would break its ordering.
      addToSleepingQueue(task); 
    
      if (rlogger.finerActive() == true)
         rlogger.finer("2050804: Task "+task.getTaskKey()+"("+task.getTaskName()+") rescheduled");

   }

  /**
      * Terminate task
      * @param taskKey   key of the task to terminate
      */  
   public void terminateTask(Object taskKey)
   {

      // Remove task from task map and terminate it
      Task removed = (Task)tasksMap.remove(taskKey);

      // Check if task did not exist
      if (removed == null){
    
         // A missing key is logged and ignored, so terminating the same task twice only produces a
         // log entry.
         rlogger.log(2,"2050805",new Object[]{taskKey});
         return;
      }
      else{
 
         // Log task termination
         if (rlogger.finerActive() == true){
            rlogger.finer("2050806: Task "+removed.getTaskKey()+"("+removed.getTaskName()+") terminated");
         }  
      }      
     
      // Terminate Task
      removed.terminate();       
   }

   /**
    * Remove task from scheduling queue
    */
   public Task removeFromSleepingQueue(TaskTimeKey taskTimeKey)
   {
      // TaskTimeKey.equals is identity-based, so removal finds the entry only through the exact
      // key object stored by addToSleepingQueue and only while its time and serial are unchanged.
      Task removed = this.sleepingQueue.remove(taskTimeKey);

      return removed;
   }

   /**
    * Remove the next task to execute from the scheduling queue
    */
   public Task removeNextTaskToExecute ()
   {
	   // Handle empty sleeping queue
	   Object firstKey;
	   try
       {
          // TreeMap.firstKey throws on an empty map instead of returning null; the exception is
          // the empty-queue signal here.
          firstKey = sleepingQueue.firstKey();
       }
       catch(NoSuchElementException nsee)
       {
          // Queue is empty return null
          return null;
       }
        
	   // Remove and return first in queue
	   return sleepingQueue.remove(firstKey);
   }
   
   /**
    * @return next timer schedule  
    */
   public long getNextScheduleTime ()
   {
	   // Handle empty sleeping queue
	   Object firstKey;
	   try
       {
          // An empty queue yields Long.MAX_VALUE, which makes the scheduling thread wait on the
          // channel for a very long time until a command or returned task arrives.
          firstKey = sleepingQueue.firstKey();
       }
       catch(NoSuchElementException nsee)
       {
          // Queue is empty return max time
          return Long.MAX_VALUE;
       }
       
	   // Get first in queue (by task time key)
	   Task firstTask = sleepingQueue.get(firstKey);
	   if (firstTask != null) {
	      // A paused first entry reports Long.MAX_VALUE, and paused keys sort last, so a paused
	      // head means every task in the queue is paused.
	      return firstTask.getNextScheduleTime();
	   } else { 
		  // This should never get here 
	      rlogger.warning("-1" , "The sleepingQueue is empty.", null);
	      return Long.MAX_VALUE;
	   }
   }
   
   /**
    * Add task to sleeping queue 
    * 
    * @param task   the task to add
    */
   public void addToSleepingQueue(Task task)
   {
	  // Set life cycle
      task.setLifeCycle(Task.AT_SLEEPING_QUEUE);
      
      // Add to sleeping queue
      sleepingQueue.put(task.getTaskTimeKey(),task);  
   }
   
   /**
    * Add command to scheduling thread
    * @param command   command to add
    */
   public void addCommand(Command command)
   {	  
      try {
         // The command is dropped, with only a log entry, if the put is interrupted.
         schedulingChannel.put(command);
      } catch (InterruptedException e) {
    	  
         rlogger.log(2,"2050807",e);  		
      }  
   }
  
   /**
    * Execute a task
    *	
    * @param task        task to execute
    * @param reason      reasoning 	
    */  
   public void executeTask(Task task, String reason){

	  // Save group code
	  String groupCode = task.getGroupCode();
	   
	  // Set re-schedule reason
	  task.setScheduleReason(reason);

	  try
	  {
		  task.setLifeCycle(Task.AT_GROUP_REGULATOR);

		  // The lifecycle is set before handing off, so listeners see AT_GROUP_REGULATOR even if
		  // the regulator runs the task at once.
		  regulationManager.executeTask (groupCode,task, reason.equals(Task.RESAMPLE));
	  
		  // Log task sent to execution
		  if (rlogger.finerActive() == true){
			  rlogger.finer("2050808: Task "+ task.getTaskKey() + "("+task.getTaskName() +") sent to execution (" + task.getContext().getScheduleReason()+")");
		  } 
	  }
	  catch(IllegalGroupOperationException e)
	  {
	     rlogger.log(1,"2050809",e);
	  }     
	}  
   
   /**
    * Scheduling thread class
    * 
    */
   public class SchedulingThread extends Thread
   {
      /**
       * Scheduling thread runner
       */
      public void run()
      {
    	  // Set shutdown flag
    	  boolean exit = false;

    	  // Only a SHUTDOWN command ends this loop; interrupts are logged and the loop continues.
    	  while (!exit){
    		  try{
    			  // Set waiting time
    			  long timeToSleep = getNextScheduleTime() - MTSManager.getTime();

    			  // Check if timeToSleep is lower than zero
    			  if (timeToSleep < 0)
    				  timeToSleep = 0;			   

    			  // Take element from channel
    			  Object taked = schedulingChannel.poll (timeToSleep);

    			  if (taked == null){
    				  // A null poll result means the wait timed out, meaning the head of the
    				  // sleeping queue is due. If the queue was empty, nextTask is null and only
    				  // the log line records it.
    				  handleTakeTimeout();
    			  }
    			  else if (taked instanceof Command){
    				  // Commands and returned tasks share one channel, so all queue changes happen
    				  // on this thread and the TreeMap needs no locking.
    				  exit = handleCommand((Command)taked);
    			  }
    			  else if (taked instanceof Task){
    				  handleReturnedTask ((Task)taked);
    			  }
    		  } 
    		  catch (InterruptedException e){				   
    		
    			  rlogger.log(1,"2050810",e);
    		  }
    	  }   
      }

      /**
       * Handle task take timeout (wake up task)
       */
      private void handleTakeTimeout(){

         // Take first of sleeping tasks
    	  Task nextTask = removeNextTaskToExecute();
    	  if(nextTask == null){
    		  rlogger.log(1,"2050811");
    	  }
    	  
         // Execute task
         executeTask(nextTask, Task.NORMAL);       
      } 

      /**
       * Handle task which has returned
       * @param    task     returned task 
       */
      private void handleReturnedTask (Task task){      
         returnTask (task);
      }
               

      /**
       * handle scheduling commands (internal usage)
       * @param    command  command to handle
       * @return   true if need to break from thread loop 
       */
      private boolean handleCommand (Command command){

         // Get command
         String      commandCode = command.getCommandCode();

         // Check if need to shutdown
         if (commandCode == "SHUTDOWN")
            // Return true
            return true;

         // Handle adding of task
         if (commandCode == "ADD_TASK")
            scheduleTask(command.getTask());
       
        // Handle  : terminate task
         else if (commandCode == "TERMINATE" ){

        	Task theTask = command.getTask();
        	Object taskKey = command.getTaskKey();
        	
        	// A sleeping task can be removed now; otherwise it is in flight and the flag makes
        	// returnTask terminate it when it comes back.
        	if ( theTask.isSleeping() ) {
        		// Terminate immediately and remove from sleeping queue
        		removeFromSleepingQueue( theTask.getTaskTimeKey());
        		terminateTask( taskKey );
        	} else {
        		// Terminate after end of execution
        		theTask.setTerminateFlag( true );
        	}
         }
         
         // Handle  : re-schedule 
         else if (commandCode == "RESCHEDULE" )  {

        	 Task theTask = command.getTask();       	 

        	 // A task that is not sleeping is left alone; its next time will be recomputed when it
        	 // returns.
        	 if ( theTask.isSleeping() ){

        		 // Remove and reschedule immediately 
        		 removeFromSleepingQueue( theTask.getTaskTimeKey());
        		 scheduleTask( theTask );
        	 } 
         }
         
         
         // Handle  : resample 
         else if(commandCode == "RESAMPLE" ) {

        	 Task theTask = command.getTask();      	         	 
        	 if ( theTask.isSleeping() ) {

        		 // Remove and resample immediately
        		 removeFromSleepingQueue( theTask.getTaskTimeKey() );
        		 executeTask( theTask , Task.RESAMPLE );       		 

        	 } else {

        		 // Set the resample flag
        		 theTask.setResampleFlag( true );        		 
        	 }  
         }
         
         // Handle  : pause 
         else if (commandCode == "PAUSE")  {
        	 Task theTask = command.getTask();      	         	 
        	 boolean needToReinsert = false;
        	 if ( theTask.isSleeping() ) {
        		 needToReinsert = true;
        	 } 
        	 // Remove and reschedule only if the task is sleeping
        	 if ( needToReinsert ) removeFromSleepingQueue( theTask.getTaskTimeKey( ) );
        	 // The paused state changes the key's ordering, so the key is removed before the flag
        	 // is flipped and reinserted afterwards to keep the TreeMap consistent.
        	 theTask.getTaskTimeKey( ).setPausedState( true );
        	 if ( needToReinsert ) scheduleTask( theTask );
         }
         
         // Handle  : resume 
         else if (commandCode == "RESUME")  {  
        	 Task theTask = command.getTask();      	         	 
        	 boolean needToReinsert = false;
        	 if ( theTask.isSleeping() ) {
        		 needToReinsert = true;
        	 } 
        	 // Remove and reschedule only if the task is sleeping
        	 if ( needToReinsert ) removeFromSleepingQueue( theTask.getTaskTimeKey( ) );
        	 // This mirrors PAUSE: remove, change the state, then reinsert, so the TreeMap never
        	 // holds a key whose ordering changed in place.
        	 theTask.getTaskTimeKey( ).setPausedState( false );
        	 if ( needToReinsert ) scheduleTask( theTask );
         }
         
         // Default - do not break from thread loop
         return false;
      }
   }
}
