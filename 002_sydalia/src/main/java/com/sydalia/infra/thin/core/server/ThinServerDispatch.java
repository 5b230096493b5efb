/*
 * A single shared dispatcher moves queued sockets into a task pool as ThinServerWorker tasks on
 * its own daemon thread. addClient and handleClients both lock the dispatcher, so only one thread
 * at a time changes the queue, and m_pending under m_notifier carries wake-ups between them. The
 * pool's thread bounds come from the pool-threads-min and pool-threads-max settings.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.LinkedList;

import javax.net.ssl.SSLSocket;

/**
 * queues accepted SSL sockets and hands each one to a worker in the task pool
 *
 */
public class ThinServerDispatch implements Runnable {

	private static volatile ThinServerDispatch m_instance;
	private LinkedList<SSLSocket> m_clients = new LinkedList<SSLSocket>();
	
	private Object m_notifier = new Object();
	/**
	 * Set by addClient and cleared by run, both while holding m_notifier.
	 */
	private boolean m_pending = false;

	private TaskPoolInterface m_pool;

	
	
	
	public static synchronized ThinServerDispatch getInstance() throws PssInternalException {
		if (m_instance != null) {
			return m_instance;
		}
		m_instance = new ThinServerDispatch();
		return m_instance;
	}
	
	private ThinServerDispatch() throws PssInternalException {
		
		ThinRegistrySettings registry = ThinRegistrySettings.getInstance();
		int min = registry.getSettingInt("pool-threads-min");
		int max = registry.getSettingInt("pool-threads-max");
		
		
		TaskPoolSettings settings = new TaskPoolSettings("ssl", min, max, 0);
		m_pool= new TaskPool(settings);
		m_pool.start();		
	}
	
	/**
	 * Each call gets or creates the singleton and starts one more daemon thread running its loop.
	 */
	public static ThinServerDispatch start() throws PssInternalException {		
		m_instance = getInstance();
		Thread t = new Thread(m_instance);
		t.setDaemon(true);
		t.start();
		return m_instance;
	}
	
	
	public synchronized void addClient(SSLSocket client) {
		m_clients.addLast(client);
		synchronized (m_notifier) {		
			m_pending = true;
			m_notifier.notifyAll();	
		}
	}
	
	public int getNumberOfWaitingSockets() {
		// Counts unfinished pool tasks, not queued sockets; the listener compares it with
		// max-accepted-sockets.
		return ((TaskPool)m_pool).getNumberunFinishedThreads();
	}
	
	/**
	 * The listener waits on this object while the pool is at its limit.
	 */
	public Object getTaskPoolMonitor() {
		return m_pool;
	}
	
	
	public void run() {
		
		
		try {
			while( true ) {
				handleClients();
				/* if queue is empty - sleep until notified */
				try {
					synchronized( m_notifier ) {	
						// A notify that comes while handleClients runs is remembered in m_pending,
						// so the queue is handled again without waiting.
						if (!m_pending) {
							m_notifier.wait();
						}
						m_pending = false;
					}
				} catch (InterruptedException e) {	
				}
			}

		}catch( Throwable e ) {
			// Reached only when the loop throws; the thread ends after logging.
			ThinServerLogger.getLogger().warning("1000031", "handle queue failed", null, e);
		}
		}

	
	private synchronized void handleClients() throws PssInternalException {
				
		while( false == m_clients.isEmpty() ) {			
			SSLSocket client = m_clients.removeFirst();
			m_pool.addTask( new ThinServerWorker(client) );
		}
	}
	

	public synchronized int getQueueSize() {
		return m_clients.size();
	}
	
	

}
