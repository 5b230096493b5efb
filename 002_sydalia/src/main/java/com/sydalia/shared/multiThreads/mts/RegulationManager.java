package com.sydalia.shared.multiThreads.mts;

import EDU.oswego.cs.dl.util.concurrent.Executor;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Module provides regulation logic on how many {@link Task}s can run 
 * simultaneously in defined number of whatever groups. This regulation manager
 * uses a queue for waiting tasks. By calling 
 * {@link RegulationServices#returnTask(String)}
 * a queue pool is checked and next queued task is released.
 * 
 * <p>
 * This module uses an underlying Executor to execute task if the throttling 
 * criteria was met. Tasks that don't met the throttling criteria, will be hold in the  
 * queue until previous task is returned.  
 * 
 * <p>
 * By default, Regulation Module already knows about default group with not
 * limitation on number of running tasks in it ->  DEFAULT_GROUP, UNLIMITED
 * <p>
 * Example:
 * <ul>
 * <li>Suppose N = 5</li>
 * <li>Tasks A,B,C,D,E,F,G are created with group1</li>
 * <li>Execution request in order specified A,B,C,D,E,F,G</li>
 * <li>Then only A,B,C,D,E will run and F,G will wait</li>
 * <li>When A finished B-E and F are running, and G will wait</li>
 * <li>When B finished C-F and G are running</li>
 * <li>And so on</li>
 * </ul>
 */
public class RegulationManager implements RegulationServices
{
	
	public static final String DEFAULT_GROUP = "$DEFAULT_GROUP";
	public static final int  UNLIMITED  = -1;
	
	
	/**
	 * Just to enable JUnit to sleep during API operations.
	 * Need to be called from JUnit under right conditions.
	 */
	public static long JUnitSleepTime = 0;
	
	
	public static final int LIVE_MODE  = 1;
	public static final int JUNIT_MODE = 2;
	
	/**
	 * Change mode of the running program -> useful for JUnit test and life wire operation
	 */
	public static int runMode  = LIVE_MODE;
	
	protected static LogServices rlogger = LogWizard.getLoggerLocal("com.sydalia.shared.multiThreads.mts","IN","INBA",true);

	protected Executor executor;
	private Map<String, GroupRegulator> groupRegulators;
	
	
	/**
	 * Initiate Regulation manager.
	 * Also, the default group with unlimited threads is added.
	 * @param executorParam - executor to be used by this manager
	 */
	public RegulationManager(Executor executorParam)
	{
		executor = executorParam;
		groupRegulators = Collections.synchronizedMap(new HashMap<String, GroupRegulator>());
		
		try
		{
			// Every manager starts with DEFAULT_GROUP and no limit, which MTSManager.addTask(key,
			// task) relies on. The exception cannot occur because the map is still empty.
			addGroup(DEFAULT_GROUP, UNLIMITED);
		}
		catch (IllegalGroupOperationException e)
		{
			//This should never happen
			rlogger.log(1, "2050750", e);
			
		}
		
		if(rlogger.finerActive()) rlogger.finer("2050751: Regulation module created");
	}
	

	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.RegulationServices#addGroup(java.lang.String, int)
	 */
	public void addGroup(String groupCode, int threadsLimit) throws IllegalGroupOperationException
	{
		// The check and the put are separate calls on a synchronized map with no shared lock, so
		// this check alone does not make the pair atomic.
		if(isGroupExists(groupCode))
		{
			throw new IllegalGroupOperationException("Group with code "+groupCode+" already exists");
		}
			
		GroupRegulator groupRegulator = new GroupRegulator(groupCode, threadsLimit);
		groupRegulators.put(groupCode, groupRegulator);
		
		if(rlogger.finerActive()) rlogger.finer("2050753: New group with code "+groupCode+" added. Threads limit = "+threadsLimit);
	}


	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.RegulationServices#isGroupExists(java.lang.String)
	 */
	public boolean isGroupExists(String groupCode)
	{
		return groupRegulators.containsKey(groupCode);
	}


	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.RegulationServices#executeTask(java.lang.String, com.sydalia.shared.multiThreads.mts.Task)
	 */
	public void executeTask(String groupCode, Task task) throws IllegalGroupOperationException 
	{
		executeTask(groupCode, task, false);
	}
		
	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.RegulationServices#executeTask(java.lang.String, com.sydalia.shared.multiThreads.mts.Task, boolean)
	 */
	public void executeTask(String groupCode, Task task, boolean urgent) throws IllegalGroupOperationException 
	{
		GroupRegulator groupRegulator = groupRegulators.get(groupCode);
		if(groupRegulator == null)
		{
			throw new IllegalGroupOperationException("executeTask: Group with code "+groupCode+" does not exist");
		}
		
		groupRegulator.executeTask(task, urgent);
	}
	

	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.RegulationServices#returnTask(java.lang.String)
	 */
	public void returnTask(String groupCode) throws IllegalGroupOperationException
	{
		GroupRegulator groupRegulator = groupRegulators.get(groupCode);
		if(groupRegulator == null)
		{
			throw new IllegalGroupOperationException("returnTask: Group with code "+groupCode+" does not exist");
		}
		
		groupRegulator.returnTask();
	}
		


// GroupRegulator inner class  ////////////////////////////////////	
	/**
	 * For each group instance of this class is holds:
	 * <ul>
	 * <li> - Limit of running threads at the same time
	 * <li> - Counter that indicated how many threads <b>is running</b> at current time
	 * <li> - Queue of waiting tasks
	 * </ul>
	 */
	public class GroupRegulator
	{
		private int threadsLimit = RegulationManager.UNLIMITED;  // the limit of allowed threads
		private String code;
		private int executingTasksCounter = 0; // the number of currently running tasks
		private LinkedList<Task> queue;   // The pool of the tasks to wait when running
		
		
		public GroupRegulator(String codeParam, int threadsLimitParam)
		{
			// Any limit below -1 is treated as UNLIMITED. A limit of 0 is kept, so that group
			// queues every task until some returnTask() call.
			if(threadsLimitParam < RegulationManager.UNLIMITED)
			{
				threadsLimit = RegulationManager.UNLIMITED;
			}
			else
			{
				threadsLimit = threadsLimitParam;
			}
			
			code = codeParam;
			queue = new LinkedList<Task>();
		}

		
		/**
		 * Waiting queue will be filled until meeting the threadsLimit criteria
		 */
		public synchronized void executeTask(Task task, boolean urgent)
		{
			// Example with limit 5: five tasks start and the counter reaches 5. The sixth is
			// queued until returnTask().
			if(RegulationManager.UNLIMITED != threadsLimit && executingTasksCounter >= threadsLimit) 
			{
				//put into the queue to be run after some index is freed. urgent task put into the first place in the queue
				if(urgent)
				{
					// Urgent tasks skip ahead of everything already waiting, but they still wait
					// for a free slot and never go over the limit.
					queue.addFirst(task);;
				}
				else
				{
					queue.addLast(task);
				}
				
				if(rlogger.finerActive()) rlogger.finer("2050754: Group "+code+": Task "+task.getTaskKey()+" ("+task.getTaskName()+") is waiting");
			}
			else
			{
				//Unlimited or <limit, put task to the executor
				putTask(task);
			}
			
			if(runMode == JUNIT_MODE)
			{
				try
				{
					Thread.sleep(JUnitSleepTime);
				} 
				catch (InterruptedException e)
				{
					System.err.println("JUnit sleep interrupted");  //TODO: replace with rlogger
				}
			}
		}
		
		
		/**
		 * execute task and increase index counter
		 */
		private void putTask(Task task)
		{
			try
			{
				executor.execute(task);
				
				if(rlogger.finerActive()) rlogger.finer("2050755: Group "+code+": Task "+task.getTaskKey()+" ("+task.getTaskName()+") is ready to execute");
			}
			catch (InterruptedException e)
			{
				rlogger.log(1, "2050756", e);
			}
			
			// The counter is increased even if execute() was interrupted, so a task that never
			// started still holds a slot until returnTask() is called for it.
			executingTasksCounter++;
		}
		
		
		/**
		 * Task has returned, and decrease index counter. 
		 * If waiting queue is not empty, fetch the first task and execute it
		 */
		public synchronized void returnTask()
		{
			if(rlogger.finerActive()) rlogger.finer("2050757: Group "+code+": Task returned");
			
			// When tasks are waiting, the freed slot passes straight to the head of the queue, so
			// the counter stays the same. It only goes down when nothing is waiting.
			if(queue.isEmpty()) 
			{
				executingTasksCounter--;
				// A negative count means more returns than executions. It is logged but not
				// corrected, so later executions may exceed the limit.
				if(executingTasksCounter < 0)
				{
	        		rlogger.log(1, "2050758", new Object[]{code});
				}
			}
			else
			{
				try 
				{
					// The task is taken off the queue before execute(). If execute() is
					// interrupted, that task is dropped and its slot stays counted.
					Task removed = queue.removeFirst();
					executor.execute(removed);
				} 
				catch (InterruptedException e)
				{
					rlogger.log(1, "2050756", e);
					
				}
			}
			
			if(runMode == JUNIT_MODE)
			{
				try
				{
					Thread.sleep(JUnitSleepTime);
				} 
				catch (InterruptedException e)
				{
					System.err.println("JUnit sleep interrupted");  //TODO: replace with rlogger
				}
			}
		}


	}
	
}
