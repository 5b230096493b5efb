package com.sydalia.shared.multiThreads.mts;

import EDU.oswego.cs.dl.util.concurrent.Puttable;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.Iterator;
import java.util.List;

/**
 * Basic Task, which act as a Work Item for Scheduling algorithm
 * 
 */
public abstract class Task  
   implements Runnable
{   
   /**
    * Task status : initializing 
    */
   public static final String INITIALIZING         = "INITIALIZING";

   /**
    * Task status : at scheduling channel
    */
   public static final String AT_SCHEDULE_CHANNEL  = "AT_SCHEDULE_CHANNEL";

   /**
    * Task status : sleeping on sorted queue
    */
   public static final String AT_SLEEPING_QUEUE    = "AT_SLEEPING_QUEUE";

   /**
    * Task status : at groups regulation (waiting to be executed)
    */
   public static final String AT_GROUP_REGULATOR   = "AT_GROUP_REGULATOR";

   /**
    * Task status : at execution channel (waiting to be given a thread to execute upon)
    */
   public static final String AT_EXECUTION_CHANNEL = "AT_EXECUTION_CHANNEL";

   /**
    * Task status : execution
    */
   public static final String RUN                  = "RUN";

   /**
    * Task status : terminated
    */
   public static final String TERMINATED           = "TERMINATED";

   /**
    * Reason of re-schedule: Normal 
    */
   public static final String NORMAL               = "NORMAL";

   /**
    * Reason of re-schedule: resample
    */
   public static final String RESAMPLE             = "RESAMPLE";
 

   /**
    * Default name of task ( if name is not specified in undelying class)
    */
   public static final String DEFAULT_TASK_NAME    = "DEFAULT_Task_Name";
   
   /**
    * Infinite time, to be used when Task dont have to reschedule
    */
   public static final long            INFINITE_TIME      = Long.MAX_VALUE;

   /** 
    * Task counter, to generate a unique task key for every task 
    */
   public static int       taskCounter       = 0;

   /**
    * Function that generates a unique ID for every task
    */
   private static synchronized int getNextTaskCounter( )
   {
	   // Synchronized so that concurrent default constructors never get the same suffix, for
	   // example DEFAULT_Task_Name0, then DEFAULT_Task_Name1.
	   return taskCounter++;
   }
   
   /**
    * MTS logger 
    */
   private static LogServices rlogger = LogWizard.getLoggerLocal("com.sydalia.shared.multiThreads.mts", 
																	"IN", 
																	"INBA", true); 
   /**  task context  */
   private TaskContext context   = new TaskContextImplementor();       
   
   /** Group key     */
   private String          groupCode;

   /** Task key     */
   private Object          taskKey;

   /** Task timer key      */
   private TaskTimeKey         taskTimeKey;

   /** Task name     */
   private String          taskName;
 
   /** Resample flag           */
   private boolean             resampleFlag;

   /** Termination flag */
   protected boolean            terminateFlag             = false; 
   
   /** Task status */
   protected String            lifeCycle;     
   
   /** Scheduling re-scheduling reason */
   protected String            scheduleReason;    

   /** Channel for returning tasks to scheduling */
   private Puttable             schedulingChannel;

   /** List of task listeners     */
   private List<?>              listeners;

   /**
    * Constructor
    */  
   public Task(){
	   this(DEFAULT_TASK_NAME + getNextTaskCounter());
   }
   
   
   /**
    * Constructor
    */  
   public Task(String name){
      taskName = name;
   }
   
   
   /**
    * Called when task is removed from task table and marked for termination 
    */
   void terminate(){
      
	  // Reset everything, to help the gc a bit 	
	  setLifeCycle(TERMINATED);      
      // The keys are cleared after TERMINATED is set, so listeners are notified while taskKey and
      // listeners are still present.
      taskKey = null;     
      taskTimeKey = null;
      listeners = null;
      schedulingChannel = null;
   }

   /**
    * Called by the scheduler when it schedules the task.
    * Updates the taskTimeKey with the time computed by nextScheduleTime.
    * If that time has already passed, the current time is used instead.
    */
   TaskTimeKey updateNextScheduleTime() {
	   // A terminated task has a null key and is not rescheduled; callers receive null.
	   if ( taskTimeKey == null ) {
		  return null;
	   }
	   
	   // setup the next schedule time
	   long newScheduleTime = Long.MAX_VALUE;
	   try {
		   // If the subclass throws, the time stays Long.MAX_VALUE, which parks the task at the
		   // end of the queue.
		   newScheduleTime = nextScheduleTime();
	   }
	   catch ( Throwable e ){
		   rlogger.log(2,"2050850",e);
	   }
	   // The first update applies the new time so the past-time check below sees it, not the
	   // previous time.
	   taskTimeKey.update( newScheduleTime );

	   long currentTime = MTSManager.getTime();
	   if ( taskTimeKey.isScheduleTimePassed( currentTime )) {
		   // An overdue time is replaced by the current time; for example, 100 at time 150 becomes
		   // 150, giving it a fresh serial behind tasks already due.
		   newScheduleTime = currentTime;
	   }

	   // setup the taskKey with the time to reschedule
	   taskTimeKey.update( newScheduleTime );
	   return taskTimeKey;
   
   }

   /**
    * @return next schedule time. Used by getNextScheduleTime()
    */
   protected long getNextScheduleTime() {
	   if ( taskTimeKey == null ) {
		   // A terminated task has no key and reports Long.MAX_VALUE.
		   return Long.MAX_VALUE;
	   }
	   return this.taskTimeKey.getScheduleTime();
   }
   

   /**
    * @return the next schedule time as post from execution
    * Subclasses can compute the next Schedule Time from the time of day.
    * They should update the state needed for the task regarding the reschedule
    * time and return it.
    */
   public abstract long nextScheduleTime();
   

   /**
    * Get task time key
    * @return returns timer key
    */
   TaskTimeKey getTaskTimeKey(){
      return taskTimeKey;
   }

   /**
    * Get task key 
    * 
    * @return task key 
    */
   Object getTaskKey(){   
      return taskKey;
   }

   /**
    * Get task name, may be used for information purposes
    * @return task name
    */
   protected String getTaskName(){   
      return taskName;
   }

   /**
    * Return the task state of sleeping
    * @return whether the task is sleeping
    */
   boolean isSleeping(){
      // Lifecycle constants are compared by reference; only values assigned from these constants
      // will match.
      return (lifeCycle == Task.AT_SLEEPING_QUEUE);
   }
   
   /**
    * Cause thread to execute the task, then return the task to the scheduling channel
    */
   public final void run(){  

	   // Temporarily change thread name
	   String threadName = Thread.currentThread().getName();
	   // set the task name as the thread name for use with runtime tools
	   Thread.currentThread().setName(this.getTaskName());
      
	   // set life cycle to RUN
	   setLifeCycle(RUN);
      
	   // run the task itself
	   try {
		   // Throwable is caught so that a failing task still returns to the scheduler and keeps
		   // being rescheduled.
		   execute();
	   } catch( Throwable e ){
		   // Log the exception but continue the execution as usual.
		   rlogger.log(2, "2050851", e);
	   }
      
	   // Return: very simple, put yourself in the return channel. 
	   setLifeCycle(AT_SCHEDULE_CHANNEL);
	   try {
		   // clear the interrupted flag before attempting to use the channel.
		   Thread.interrupted();      
		   // If this put is interrupted, the task is never returned and is never scheduled again.
		   schedulingChannel.put(this);
	   } catch (InterruptedException ex){
		   // The exception is ignored and the task is not returned for rescheduling. 
	   }
      
	   //Restore the original name of the thread
	   Thread.currentThread().setName(threadName); 
   }
   

   /**
    * Execute task
    * 
    */
   public abstract void execute();


   /**
    * set terminate flag
    * If set, the task wont be rescheduled by the framework.
    */
   void setTerminateFlag(boolean flag){
      this.terminateFlag = flag;
   }


   /**
    * set resample flag
    * 
    */
   void setResampleFlag(boolean flag){
      this.resampleFlag = flag;
   }


   /**
    * Set groups
    *
    */
   void setGroupCode(String groupCodeParam){
      this.groupCode = groupCodeParam;
   }

   
   /**
    * Set scheduling channel
    */
   void setSchedulingChannel(Puttable channel){
      this.schedulingChannel = channel;
   }

   /**
    * Set list of listeners
    */
   void setListeners(List <?> listenersParam){
      this.listeners = listenersParam;
   }   

   /**
    * Set task time key
    */
   void setTaskTimeKey(TaskTimeKey key){
      this.taskTimeKey = key;
   }

   /**
    * Set task key
    */
   void setTaskKey(Object key){
      this.taskKey = key;
   }

   /**
    * Set life cycle
    */
   void setLifeCycle(String lifeCycleParam){
      this.lifeCycle = lifeCycleParam;    
   
      // Notify any listeners life cycle change
      if (listeners == null)
         return;
   
      Iterator <?>iter = listeners.iterator();
      while (iter.hasNext()){
         MTSListener listener = (MTSListener)iter.next();
         // Listeners are called on whichever thread changes the lifecycle: the scheduling thread,
         // a pool worker, or the executor caller.
         listener.notifyLifeCycle(this.taskKey, this, lifeCycleParam);
      }
   }      

   /**
    * Set scheduling reschedule reason
    */
   void setScheduleReason(String scheduleReasonParam){
      this.scheduleReason = scheduleReasonParam;    
   }          
   
   /**
    * @return task context
    */
   protected TaskContext getContext(){
      return this.context;
   }
   
   /**
    * @return groups code
    */
   String getGroupCode(){
      return this.groupCode;
   }          

   /**
    * @return resample flag
    */
   boolean getResampleFlag(){
      return this.resampleFlag;
   }     
   
   /**
    * Mark the task to be terminated after its current execution
    */
   protected void terminateAfterExecution(){
	   setTerminateFlag(true);
   }

   /**
    * Implementation of Task context
    *  
    */
   class TaskContextImplementor 
      implements TaskContext
   {
      /**
       * @return the reason why the task occurs
       */
      public String getScheduleReason(){
         return scheduleReason;
      }   

      /**
       * @return true if the task should be terminated (internal usage by framework)
       */
      public boolean getTerminateFlag(){
         return terminateFlag;
      }   

      /** 
       * @return the current lifecycle 
       */   
      public String getLifeCycle(){
         return lifeCycle;
      }        
   }
}
