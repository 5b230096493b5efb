package com.sydalia.shared.multiThreads.mts;

import EDU.oswego.cs.dl.util.concurrent.Channel;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.Takable;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.time.I3Time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * A multi threaded scheduler.
 * This module allows user to add {@link Task}s and control their execution
 * (terminate, reschedule, resample, pause, resume).
 * The module provides also api to regulate the number of tasks
 * executed simultaneously in a group.
 * <p>
 * A creation of instance of the MTS creates all its needed modules:
 * Thread pool of the size specified in constructor,Scheduling manager and Regulation manager.
 * These modules get their services from MTS class and this is the manager of them to the outside world.
 * 
 */
public class MTSManager implements MTSServices
{
	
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

	private static ClockService clock;
	
	//All tasks mapped by their key - for protecting against adding the same key task.
	private Map<Object, Task> tasksMap;
	
	private Channel schedulingChannel; //The channel for adding events to the SchedulingManager
	private SchedulingManager schedulingManager;
	private RegulationServices regulationManager;
	private ThreadPoolManager threadPoolManager;
	private List<MTSListener> listeners;
	
	
	
	/**
	 * Create a new Multi Thread Scheduling module using
	 * a default (server) clock service.
	 */
	public MTSManager(int poolSize)
	{
		this(poolSize, true);
	}
	
	
	/**
	 * Create a new Multi Thread Scheduling module.
	 * Use an I3CommonClock if the useI3CommonTime parameter is true and
	 * not running in JUnit mode, otherwise the local machine clock. 
	 */
	public MTSManager(int poolSize, boolean useI3CommonTimeFlag)
	{
		// I3CommonClock is used only when the flag is true and runMode is not JUNIT_MODE. runMode
		// is read at construction, so changing it later does not swap the clock.
		this(poolSize, (useI3CommonTimeFlag && runMode != JUNIT_MODE) ? new I3CommonClock() : new LocalMachineClock());
	}
	
	
	/**
	 * Create a new Multi Thread Scheduling module.
	 * Use the given ClockService.
	 */
	public MTSManager(int poolSize, ClockService clockParam)
	{
		if(rlogger.finerActive()) rlogger.finer("2050700: MTS Manager constructor started...");
		
		// The clock field is static, so every new MTSManager replaces the clock for all instances
		// and for the static getTime().
		this.clock = clockParam;
		
		//create channel - will be shared with all tasks
		schedulingChannel = new LinkedQueue(); 
		
		//create storages for tasks and listeners
		tasksMap  = Collections.synchronizedMap(new HashMap<Object, Task>());
		// Both storages are synchronized wrappers because every added task receives the same
		// listeners list and shares the channel with the scheduling thread.
		listeners = Collections.synchronizedList(new ArrayList<MTSListener>());
		
		//Initiate internal modules
		threadPoolManager  = new ThreadPoolManager(poolSize);
		// The regulation manager is built on the pool's executor, so group limits only throttle
		// tasks handed to that pool.
		regulationManager  = new RegulationManager(threadPoolManager.getExecutor());
		// The scheduling manager gets the same tasksMap instance that this class checks for
		// duplicate keys, so both see the same set of tasks.
		schedulingManager  = new SchedulingManager(schedulingChannel, regulationManager, tasksMap);
		
		
		if(rlogger.finerActive()) rlogger.finer("2050701: MTS module created with pool size "+poolSize);
	}
	
	
	/**
	 * For unit test package only.
	 */
	static void setClock(ClockService clockParam)
	{
		clock = clockParam;
	}
	
	
	/**
	 * Scheduling manager gets its commands from this channel.
	 * Package access is for the unit test package only.
	 */
	
	Takable getSchedulingChannel()
	{
		return schedulingChannel;
	}

	/**
	 * @see ClockService#getTime()
	 */
	public static long getTime()
	{
		// Before any manager has set a clock, getTime() returns 0 instead of throwing, so callers
		// must accept 0 as "no clock yet".
		if(clock == null)
		{
			return 0;
		}
		
		return clock.getTime();
	}
	
	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#addGroup(java.lang.String, int)
	 */
	public synchronized void addGroup(String groupCode, int threadsLimit) throws IllegalGroupOperationException 
	{
		regulationManager.addGroup(groupCode, threadsLimit);
		
		if(rlogger.finerActive()) rlogger.finer("2050702: Group "+groupCode+" added");
		
		// In JUNIT_MODE each API call sleeps JUnitSleepTime ms afterwards so tests can let the
		// scheduler thread act. With the default 0 this only yields.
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
		
		
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#addTask(java.lang.Object, com.sydalia.shared.multiThreads.mts.Task)
	 */	
	public synchronized void addTask(Object taskKey, Task task) throws IllegalMTSOperationException 
	{
		try 
		{
			// Tasks added without a group go to the default group, which the RegulationManager
			// constructor registers with no limit.
			addTask(taskKey, task, RegulationManager.DEFAULT_GROUP);
		}
		catch(IllegalGroupOperationException e)
		{
			//Not expected - the default group always exists; logged for safety
			rlogger.log(1, "2050703", e);
		}
	}
	
    
    /* (non-Javadoc)
     * @see com.sydalia.shared.multiThreads.mts.MTSServices#addTask(java.lang.Object, com.sydalia.shared.multiThreads.mts.Task, java.lang.String)
     */
    public synchronized void addTask(Object taskKey, Task task, String groupCode) throws IllegalGroupOperationException, IllegalMTSOperationException 
	{
    	// The group is checked before the key, so a call that is wrong on both counts reports the
    	// missing group.
    	if(!regulationManager.isGroupExists(groupCode))
		{
    		throw new IllegalGroupOperationException("Group with code "+groupCode+" doesn't exist");
		}
    	
		// Duplicate keys are rejected, and the map entry is added before the ADD_TASK command is
		// sent. A second add with the same key fails at once, even if scheduling has not yet
		// handled the first.
		if(tasksMap.containsKey(taskKey))
		{
			throw new IllegalMTSOperationException("Task with key "+taskKey+" already exist");
		}
		
		//Initiate task fields
		tasksMap.put(taskKey, task);
		
		// All task fields, including the shared channel and listeners, are set before ADD_TASK is
		// queued, so the scheduler never sees a task without them.
		task.setTaskKey(taskKey);
		task.setGroupCode(groupCode);
		task.setSchedulingChannel(schedulingChannel);
		task.setListeners(listeners);
		
		// Each task gets its own new TaskTimeKey, so no two tasks share one.
		TaskTimeKey timeKey = new TaskTimeKey(); //This is time key that is used during task execution.
		task.setTaskTimeKey(timeKey);
		task.setLifeCycle("INITIALIZING");
		
		Command command = new Command("ADD_TASK", task, taskKey);
		schedulingManager.addCommand(command);
		
		if(rlogger.finerActive()) rlogger.finer("2050706: New Task "+task.getTaskKey()+" ("+task.getTaskName()+") added");
		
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


	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#shutdown()
	 */
    public synchronized void shutdown() 
	{
		//TODO: check if executor has shutdown method
		threadPoolManager.shutDown();

		// The pool is shut down before SHUTDOWN reaches the scheduling manager, so after this call
		// no pool thread can be assumed to run queued tasks.
		Command command = new Command("SHUTDOWN");
		schedulingManager.addCommand(command);
		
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

		if(rlogger.finerActive()) rlogger.finer("2050707: SHUTDOWN performed");
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#terminate(java.lang.Object)
	 */
	public synchronized void terminate(Object taskKey) throws IllegalMTSOperationException 
	{
		// Per-task commands only look the task up here. A missing key throws, and the actual state
		// change happens later, when the scheduling manager handles the command.
		Task task = tasksMap.get(taskKey);
		if(task == null)
		{
			throw new IllegalMTSOperationException("terminate: Task with "+taskKey+" key not exists");
		}
		
		Command command = new Command("TERMINATE", task, taskKey);
		schedulingManager.addCommand(command);
		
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

		if(rlogger.finerActive()) rlogger.finer("2050709: Task "+task.getTaskKey()+" ("+task.getTaskName()+") terminate requested");
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#terminateAll()
	 */
	public synchronized void terminateAll() 
	{
		ArrayList<Command> terminateCommands = new ArrayList<Command>();
		
		// The loop iterates a synchronizedMap view without holding the map's lock. This method's
		// lock does not stop other threads that write to tasksMap directly.
		Set<Object> keys = tasksMap.keySet();
		Iterator<Object> iter = keys.iterator();
		while (iter.hasNext())
		{
			Object key = iter.next();
			Task task  = tasksMap.get(key);
			
			Command command = new Command("TERMINATE", task, key);
			terminateCommands.add(command);
		}
		
		//send all terminate commands to SchedulingManager
		Iterator<Command> commandsIter = terminateCommands.iterator();
		while (commandsIter.hasNext())
		{
			Command oneCommand = commandsIter.next();
			schedulingManager.addCommand(oneCommand);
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

		if(rlogger.finerActive()) rlogger.finer("2050710: All tasks terminate requested");
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#reschedule(java.lang.Object)
	 */
	public synchronized void reschedule(Object taskKey) throws IllegalMTSOperationException 
	{
		Task task = tasksMap.get(taskKey);
		if(task == null)
		{
			throw new IllegalMTSOperationException("reschedule: Task with "+taskKey+" key not exists");
		}
		
		Command command = new Command("RESCHEDULE", task, taskKey);
		schedulingManager.addCommand(command);
		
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

		if(rlogger.finerActive()) rlogger.finer("2050711: Task "+task.getTaskKey()+" ("+task.getTaskName()+") reschedule requested");
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#resample(java.lang.Object)
	 */
	public synchronized void resample(Object taskKey) throws IllegalMTSOperationException 
	{
		Task task = tasksMap.get(taskKey);
		if(task == null)
		{
			throw new IllegalMTSOperationException("resample: Task with "+taskKey+" key does not exist");
		}
		
		Command command = new Command("RESAMPLE", task, taskKey); 
		schedulingManager.addCommand(command);
		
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

		if(rlogger.finerActive()) rlogger.finer("2050712: Task "+task.getTaskKey()+" ("+task.getTaskName()+") resample requested");
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#pause(java.lang.Object)
	 */
	public synchronized void pause(Object taskKey) throws IllegalMTSOperationException 
	{
		Task task = tasksMap.get(taskKey);
		if(task == null)
		{
			throw new IllegalMTSOperationException("pause: Task with "+taskKey+" key does not exists");
		}
		
		Command command = new Command("PAUSE", task, taskKey);
		schedulingManager.addCommand(command);
		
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

		if(rlogger.finerActive()) rlogger.finer("2050712: Task "+task.getTaskKey()+" ("+task.getTaskName()+") pause requested");
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#resume(java.lang.Object)
	 */
	public synchronized void resume(Object taskKey) throws IllegalMTSOperationException 
	{
		Task task = tasksMap.get(taskKey);
		if(task == null)
		{
			throw new IllegalMTSOperationException("resume: Task with "+taskKey+" key does not exists");
		}
		
		Command command = new Command("RESUME", task, taskKey);
		schedulingManager.addCommand(command);
		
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

		if(rlogger.finerActive()) rlogger.finer("2050712: Task "+task.getTaskKey()+" ("+task.getTaskName()+") resume requested");
	}
	
	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#pauseAll()
	 */
	public synchronized void pauseAll() 
	{
		ArrayList<Command> pauseCommands = new ArrayList<Command>();
		
		Set<Object> keys = tasksMap.keySet();
		Iterator<Object> iter = keys.iterator();
		while (iter.hasNext())
		{
			Object key = iter.next();
			Task task  = tasksMap.get(key);
			
			Command command = new Command("PAUSE", task, key);
			pauseCommands.add(command);
		}
		
		//send all pause commands to SchedulingManager
		Iterator<Command> commandsIter = pauseCommands.iterator();
		while (commandsIter.hasNext())
		{
			Command oneCommand = commandsIter.next();
			schedulingManager.addCommand(oneCommand);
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

		if(rlogger.finerActive()) rlogger.finer("2050710: All tasks pause requested");
	}

		

	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#resumeAll()
	 */
	public synchronized void resumeAll() 
	{
		ArrayList<Command> resumeCommands = new ArrayList<Command>();
		
		Set<Object> keys = tasksMap.keySet();
		Iterator<Object> iter = keys.iterator();
		while (iter.hasNext())
		{
			Object key = iter.next();
			Task task  = tasksMap.get(key);
			
			Command command = new Command("RESUME", task, key);
			resumeCommands.add(command);
		}
		
		//send all resume commands to SchedulingManager
		Iterator<Command> commandsIter = resumeCommands.iterator();
		while (commandsIter.hasNext())
		{
			Command oneCommand = commandsIter.next();
			schedulingManager.addCommand(oneCommand);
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

		if(rlogger.finerActive()) rlogger.finer("2050710: All tasks resume requested");
	}

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#addMTSListener(com.sydalia.shared.multiThreads.mts.MTSListener)
	 */
	public synchronized void addMTSListener(MTSListener listener) 
	{
		listeners.add(listener);
		
		if(rlogger.finerActive()) rlogger.finer("2050713: New listener "+listener.toString()+" added");
		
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

	
	/* (non-Javadoc)
	 * @see com.sydalia.shared.multiThreads.mts.MTSServices#removeMTSListener(com.sydalia.shared.multiThreads.mts.MTSListener)
	 */
	public synchronized void removeMTSListener(MTSListener listener) 
	{
		// Only the first listener equal to the argument is removed. Removing a listener that is
		// not present returns quietly, without logging and without the JUnit sleep.
		int index = listeners.indexOf(listener); //Depends on the equals() method of the listener
		if(index == -1) return;
		
		MTSListener removed = listeners.remove(index);
		
		if(rlogger.finerActive())
		{
			// removed cannot be null here, since index was found, unless the list holds null
			// entries.
			if(removed != null)
			{
				rlogger.finer("2050714: Listener "+removed.toString()+" removed");
			}
			else
			{
				rlogger.finer("2050715: Listener does not exists");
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

	
	public String getAbout()
	{
		return "Inform/Alerts - Inform Point - MTS Version 2.10 - Update time 12/07/2006 - Since Inform/Alerts 8.0";
	}

	
	//////////////////////////////////////////////////
	/// Inner class                     //////////////
	//////////////////////////////////////////////////
	/**
	 * The clock for a single machine - local time.
	 */
	static class LocalMachineClock implements ClockService
	{
		
		/* (non-Javadoc)
		 * @see com.sydalia.shared.multiThreads.mts.ClockService#getTime()
		 */
		public long getTime()
		{
			// Milliseconds since the epoch, from this machine only.
			return System.currentTimeMillis();
		}
		
	}
	
	
	/**
	 * The clock based on the I3 common time,
	 * falling back to local time if it cannot be read.
	 */
	static class I3CommonClock implements ClockService
	{

		/* (non-Javadoc)
		 * @see com.sydalia.shared.multiThreads.mts.ClockService#getTime()
		 */
		public long getTime()
		{
			long returnTime;
			try
			{
				// If reading I3 time fails with an exception, the local clock is used and the
				// failure is logged on each call, so time sources can change between calls.
				returnTime = I3Time.getTime();
			}
			catch (Exception e)
			{
				returnTime = System.currentTimeMillis();
				rlogger.log(1, "2050716", e);
			}
			return returnTime;
		}

	}
	
}
