/*
 * Records a semaphore's use per thread and per requesting module and reports it as IVP info
 * messages. reportRequestedAcquireLock must come before a blocking acquire: it lists the thread as
 * waiting in acquires. reportAcquireLockRequest follows the acquire, whether it succeeded or
 * failed. It removes that entry, makes it the current and last acquired holder, and updates the
 * requester's LockerModuleStatistic. reportLockReleased resets the current holder. Every method
 * synchronizes on the instance, so the map and the fields change together, and getIVPStatistics
 * reads a consistent snapshot.
 */
package com.sydalia.pulse.pulsefocal.control;

import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulsefocal.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class SemaphoreStatistics {

	/**
	 * One entry per thread waiting for the semaphore, holding a text description of its request.
	 */
	private HashMap<Thread, String> acquires = new HashMap<Thread, String>();
	private String currentAcquired = "NONE";
	private String lastAcquired = "NONE";
	/**
	 * Counts every acquire request, including those that later fail.
	 */
	private long counter = 0;
	
	//Requester names of the semaphore
	public static final String DELETE_INSTANCE = "DELETE_INSTANCE";
	public static final String DELETE_NODE = "DELETE_NODE";
	public static final String DELETE_METRIC = "DELETE_METRIC";
	public static final String SHUT_DOWN_POINT = "SHUT_DOWN_POINT";
	public static final String RESTART_STATUS_DEFINITION = "RESTART_STATUS_DEFINITION";
	public static final String INSERTER = "INSERTER";

	private HashMap<String, LockerModuleStatistic> modulesStatistics = new HashMap<String, LockerModuleStatistic>();
	/**
	 * Time of the last add to or removal from acquires; the stall check measures from here.
	 */
	private long lastAqcuireListChange = 0;
	/**
	 * 1000 * 60 * 3 = 180000 ms.
	 */
	private static final long NORMAL_WAIT_TIME = 1000 * 60 * 3; //3 minutes

	/**
	 * permit is the number of free permits when the request was made, so 0 means the semaphore was
	 * busy.
	 */
	public synchronized void reportRequestedAcquireLock(String requester, long time, long permit)
	{
		counter++;
		String threadName = Thread.currentThread().getName();
		String value = "[requester:" + requester +
							", semaphore request number:" + counter +
							", Thread name:" + threadName + 
							" request time:" + new Date(time).toString() +
							", permit state at request:" + permit + "]";
		String rc = acquires.get(Thread.currentThread());
		// A thread that already has an entry has not finished its earlier request; the old entry
		// is logged as 3555049 and then replaced.
		if (rc != null)
		{
			FocalController.rLogger.log(2, "3555049", new Object[]{rc});
		}
		acquires.put(Thread.currentThread(),  value);
		
		lastAqcuireListChange = time;		
	}
	
	public synchronized void reportLockReleased(String requester)
	{
		// The requester is not used; lastAcquired keeps describing the latest holder after
		// release.
		currentAcquired = "None";
	}
	
	public synchronized void reportAcquireLockRequest(String requester, long permits, long startTime, long endTime, boolean isAcquireLockFailed) {
		String value = acquires.remove(Thread.currentThread());
		// Null when this thread never reported a request, so a placeholder naming the thread
		// becomes both current and last.
		if (value == null)
		{
			currentAcquired = lastAcquired = "Thread wasn't found in acquires list. Thread:" + Thread.currentThread().getName();
			FocalController.rLogger.log(2, "3555050", new Object[]{Thread.currentThread().getName()});
		}
		else
		{
			lastAcquired = value;
			currentAcquired = value;
		}
		
		// Uses the end time of the attempt, so a failed acquire also counts as a change to the
		// waiting list.
		lastAqcuireListChange = endTime;
		
		// A module entry is created the first time each distinct requester string appears.
		LockerModuleStatistic module = modulesStatistics.get(requester);
		if (module == null)
		{
			module = new LockerModuleStatistic(requester);
			modulesStatistics.put(requester, module);
			if (FocalController.rLogger.finerActive())
				FocalController.rLogger.finer("3570044: New module was entered to locker module statistics: " + requester);
		}
		module.setStatistics(permits, startTime, endTime, isAcquireLockFailed);
		

	}
	
	public synchronized void getIVPStatistics(ArrayList<IVPMessage> messages) {
		
		// Statistics of SemaphoreWrapper data - information about the HD Semaphore
		Properties properties = new Properties();
		properties.setProperty ("Last acquired", lastAcquired);
		properties.setProperty ("Current acquired", currentAcquired);
		// Appending to a StringBuffer converts the long counter to text.
		properties.setProperty ("Number of attempts to acquire", (new StringBuffer()).append("").append(counter).toString());
		
		IVPMessage ivp = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.semaphore.semaphoreStatistics", "HD", "Statistics of SemaphoreWrapper data - information about the HD Semaphore.", "DEFAULT_OBJECT_TYPE", properties);
		messages.add(ivp);

		boolean internal_error = false;

		Iterator<LockerModuleStatistic> moduleIt = modulesStatistics.values().iterator();

		while (moduleIt.hasNext()) {
			LockerModuleStatistic module = moduleIt.next();
			
			// Statistics of the module using Semaphore. If at least one time the acquiring of the semaphore failed, there would be an internal error
			Properties prop = new Properties();
			prop.setProperty ("Module name", module.getModuleName());
			prop.setProperty ("Attempts while busy", (new StringBuffer()).append("").append(module.getBusyPermits()).toString());
			prop.setProperty ("Attempts while free", (new StringBuffer()).append("").append(module.getFreePermits()).toString());
			prop.setProperty ("Number of attempts to acquire", (new StringBuffer()).append("").append(module.getAcquiredLockCounter()).toString());
			prop.setProperty ("Number of failed attempts", (new StringBuffer()).append("").append(module.getAcquireLockFailCounter()).toString());
			prop.setProperty ("Total Wait Time", (new StringBuffer()).append("").append(module.getTotalWaitTime()).append(" ms").toString());
			prop.setProperty ("Max Wait Time", (new StringBuffer()).append("").append(module.getMaxWaitTime()).append(" ms").toString());
			prop.setProperty ("Average Wait Time", (new StringBuffer()).append("").append(module.getAvarageTime()).append(" ms").toString());
			
			// Recomputed for each module, so each message's error flag reflects only that module's
			// failed attempts.
			internal_error = module.getAcquireLockFailCounter() > 0;
			
			IVPMessage ivpM = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.semaphore.module", module.getModuleName(), (new StringBuffer()).append("Statistics of the module ").append(module.getModuleName()).append(" using Semaphore. If at least one time the acquiring of the semaphore failed, an internal error would appear.").toString(), "DEFAULT_OBJECT_TYPE", prop, internal_error);
			messages.add(ivpM);
		}
		

		Properties proper = new Properties();
		Iterator<String> acquireIt = acquires.values().iterator();
		// Waiting entries are named Acquire name 1, Acquire name 2 and so on, in HashMap iteration
		// order rather than request order.
		int countName = 0;
		
		// The internal error must appear in case the last acquired waited more then 3 minutes and there are still waiting modules (all in register to acquire)
		internal_error = false;
		
		while (acquireIt.hasNext()) {
			String acq = acquireIt.next();
			countName++;
			proper.setProperty((new StringBuffer()).append("Acquire name ").append(countName).toString(), acq);
		}
		
		// Example: if 200000 ms have passed since the last change and one thread is still waiting,
		// 200000 > 180000 and the error flag is raised. If nobody is waiting, there is no error
		// however long it has been.
		if ( (Util.getCurrentTime() - lastAqcuireListChange > NORMAL_WAIT_TIME) &&  (acquires.size() > 0) )
		{
			//The acquire list hasn't changed for more than 3 minutes while there are threads on the queue
			// Int error would be raised
			internal_error = true;
		}

		// Statistics of the acquires. If the last Acquired waited more than 3 minutes and there are still waiting modules - an Internal error would be raised.
		IVPMessage ivpMsg = new IVPInfoMessage("com.sydalia.pulse.pulsefocal.control.semaphore.acquires", "_none_", "Statistics of the acquires. If the last Acquired waited more than 3 minutes and there are still waiting modules - an Internal error would be raised.", "DEFAULT_OBJECT_TYPE", proper, internal_error);
		
		messages.add(ivpMsg);
	}
	
}
