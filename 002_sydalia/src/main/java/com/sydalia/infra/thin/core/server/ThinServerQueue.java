package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Process-wide queue of received packages, bounded by "max-data-queue-elements"; callers must run
 * initOnlyOnce before getInstance, which returns null until then.
 */
public class ThinServerQueue {
	
	private static volatile ThinServerQueue m_instance;

	private LinkedList<InterfaceThinServerData> m_queue;
	private Object m_monitor;
	private int m_maxQueueSize;
	private HashMap<String,Long> m_activeInstances;
	
	private ThinServerQueue() throws PssInternalException {
		m_monitor = new Object();
		m_queue = new LinkedList<InterfaceThinServerData>();
		m_activeInstances = new HashMap<String, Long>();
		m_maxQueueSize = ThinRegistrySettings.getInstance().getSettingInt("max-data-queue-elements");;
	}

	public static void initOnlyOnce() throws PssInternalException {
		// Each call replaces the instance, dropping any packages queued in the previous one.
		m_instance = new ThinServerQueue();
	}
	
	public static ThinServerQueue getInstance() {
		return m_instance;
	}
	
	/**
	 * Holding both this lock and the monitor wakes every thread parked in waitForAdd, even when
	 * the package was dropped because the queue was full.
	 */
	public synchronized void add(InterfaceThinServerData myPackage) {
		addPackageToQueue(myPackage);
		synchronized(m_monitor) {
			m_monitor.notifyAll();
		}
	}

	public synchronized void clear() {
		m_queue.clear();
	}

	private void addPackageToQueue(InterfaceThinServerData myPackage) {

		//If the queue does not contain too many elements, let's add the current package
		if(m_queue.size() < m_maxQueueSize) {
			m_queue.add(myPackage);
			return;

		}

		//If the queue is full (contains too many data), let's not add the package.
		//This will ensure that we DO NOT waste resources (file system, memory etc.)
		//We expect that in this case if ANY collector is doing soemthing really wrong too many
		//data/packages will be sent and this is a simple way to avoid getting crashed
		//due to that
		ThinServerLogger.getLogger().warning("1000023","Skiping add package",new Object[]{m_queue.size(),m_maxQueueSize});
	}
	
	/**
	 * Returns the first package, in arrival order, whose key is not held by another delivery, or
	 * null if none qualifies.
	 */
	public synchronized InterfaceThinServerData get(LinkedList<String> handledKeys) throws PssInternalException {

		//Contotrol how many instances/keys are processed. this is kinda intelligient massage queue. We allow
		//one instance to deliver data, but if more than time slice passes, then we allow another instance
		//to deliver stuff. and then it is again necessary to wait at least time slices time units to let
		//some other instance to deliver data
		
		if(handledKeys != null) {
			for(String handledKey : handledKeys) {
				m_activeInstances.remove(handledKey);
			}
		}
		Iterator<InterfaceThinServerData> packages = m_queue.iterator();
		while(packages.hasNext()) {
			InterfaceThinServerData myPackage = packages.next();
			// A package that is skipped keeps its place, so later packages with other keys can
			// pass it.
			if(isGetOk(myPackage) == true) {			
				packages.remove();
				return myPackage;
			}
		}
		
		return null;
	}
	
	/**
	 * Claims the key for this package by storing the current time; the key stays claimed until get
	 * releases it or the time slice runs out.
	 */
	private boolean isGetOk(InterfaceThinServerData myPackage) throws PssInternalException {

		String key = myPackage.getKey();
		Long lastTime = m_activeInstances.get(key);
		//if there is no last time, this instance is not active
		if(lastTime == null) {
			ThinServerLogger.getLogger().finer("get ok, not last time exists");
			m_activeInstances.put(key, System.currentTimeMillis());
			return true;
		}	
		
		// For example, claimed at 10,000 ms with a 5,000 ms slice, the key is released again only
		// after 15,000 ms, since the check uses strictly greater than.
		long diff = System.currentTimeMillis() - lastTime;
		if(diff > StsRegistrySettings.getInstance().getTimesliceSize()) {
			ThinServerLogger.getLogger().finer("get ok, due to timeout");
			m_activeInstances.put(key, System.currentTimeMillis());
			
			//this package is "stucked" let's let it eventually through
			//this could happen if collector dies for some reason
			ThinServerLogger.getLogger().warning("1000041","consume timeout",new Object[]{myPackage.getInstanceId()});
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Called without the queue lock, so an add made just before the wait begins is missed until
	 * the timeout ends.
	 */
	public void waitForAdd(long timeoutMilliseconds) {
		synchronized(m_monitor) {
			try {
				m_monitor.wait(timeoutMilliseconds);	
			}catch(Exception e) {
				//do nothing
			}
		}
	}
	
	public synchronized int getSize() {
		return m_queue.size();
	}
	
	@Override
	public String toString() {
		// Reads m_queue without holding the lock, while getSize takes it.
		EnhancedList<InterfaceThinServerData> list = new EnhancedList<InterfaceThinServerData>(m_queue);
		
		return "Queue size "+getSize()+"\n\n"+list.toNiceString("\n\n");
	}
}
