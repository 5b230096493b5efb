package com.sydalia.shared.multiThreads.mts;

import EDU.oswego.cs.dl.util.concurrent.Executor;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

/**
 *  Thread Pool Manager for Multi Threaded Service
 * 
 */
class ThreadPoolManager
{

   /**
    * MTS logger 
    */
   private static LogServices rlogger = LogWizard.getLoggerLocal("com.sydalia.shared.multiThreads.mts", 
                                                                    "IN", 
                                                                    "INBA", true); 
   /**
    * Pooled executor for executing tasks
    */
   private PooledExecutor  pooledExecutor = new MTSPooledExecutor();
   
   /**
    * Default C'tor
    * 
    * @param poolSize   Size of execution thread pool (number of threads used to execute tasks)
    */
   public ThreadPoolManager(int poolSize)
   {
	   
      pooledExecutor.setThreadFactory  ( new ThreadPoolFactory());   
      // A negative keep-alive keeps idle threads indefinitely, so the pool stays at poolSize.
      pooledExecutor.setKeepAliveTime  ( -1 );
      pooledExecutor.setMaximumPoolSize( poolSize );
      // With minimum and maximum equal and an unbounded LinkedQueue, extra tasks wait in the queue
      // instead of adding threads.
      pooledExecutor.setMinimumPoolSize( poolSize );

      // Log module creation
      if (rlogger.finerActive() == true){
          rlogger.finer("2050900: ThreadPool module created with pool size " + poolSize);     
      }         
   }
   
   /**
    * shutdown thread pool
    */
   public void shutDown()
   {   
      // Any tasks still queued are not run, so they are never returned to the scheduler.
      pooledExecutor.shutdownNow();

      // Log module shutdown
      if (rlogger.finerActive() == true)  rlogger.finer("2050901: Thread pool SHUTDOWN performed");
   }
      

   /**
    * @return pooled executor contained in this pool
    */
   Executor getExecutor(){
      return this.pooledExecutor;
   }

   /**
    * PooledExecutor extension 
    * For activating life cycle
    * 
    */
   class MTSPooledExecutor extends PooledExecutor
   {
      /**
       * pooled executor c'tor
       */
      public MTSPooledExecutor()
      {
         super(new LinkedQueue());
      }
   
      /**
       * Wrap execute with life cycle setting
       * @param t   task to execute
       */
      public void execute(Runnable t)
         throws InterruptedException
      {    
         ((Task)t).setLifeCycle(Task.AT_EXECUTION_CHANNEL);   
         // The lifecycle is set before the handoff because a worker may switch it to RUN as soon
         // as super.execute queues the task.
         super.execute(t);
      }
   }
}
