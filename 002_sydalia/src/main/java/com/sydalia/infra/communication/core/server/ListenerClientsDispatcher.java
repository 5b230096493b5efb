/*
 * Takes accepted sockets from a shared ListenerClients queue and runs a RequestHandler for each on
 * a task pool loaded under the name "listener". run() repeatedly drains the queue while holding
 * its lock, then waits on it until a producer or stop() notifies. The most recently constructed
 * instance is published statically, so addTask can submit other work to the same pool.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.net.Socket;

public class ListenerClientsDispatcher
	implements Runnable
{
	private ListenerClients m_queue;
	private TaskPoolInterface m_pool;
	private boolean m_stop = false;
	private String m_product;
	
	private static volatile ListenerClientsDispatcher m_instance = null;
	
	public ListenerClientsDispatcher(String product, ListenerClients queue) throws PssInternalException
	{
		m_queue = queue;
		m_product = product;
		m_pool = new TaskPoolFactory("IN").loadFromRegistry("listener");
		m_pool.start();
		
		m_instance = this;
	}
	
	
	/**
	 * Returns false instead of throwing when no dispatcher exists or it has been stopped. In that
	 * case the task is not run.
	 */
	public static boolean addTask(Runnable tast) throws PssInternalException
	{
		ListenerClientsDispatcher instance = m_instance;
		if (instance == null || instance.m_stop)
			return false;
		
		instance.m_pool.addTask(tast);
		
		return true;
	}
	
	
	/**
	 * Stops the pool with a 1000 ms wait argument, then notifies under the queue lock so a run()
	 * blocked in wait() wakes, sees m_stop and exits.
	 */
	public void stop()
	{
		m_stop = true;
		
		m_pool.stop(1000);
		
		synchronized (m_queue)
		{
			m_queue.notifyAll();
		}
	}
	
	
	public void run()
	{
		while (!m_stop)
		{
			synchronized (m_queue)
			{
				// Drained under the queue's lock, so that a client added after the drain wakes the
				// wait below instead of notifying before it.
				startHandlers();
				try
				{
					m_queue.wait();
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
	}
	
	
	private void startHandlers()
	{
		for(;;)
		{
			// Loops until the queue is empty. A handler the pool refuses is given the error via
			// handleError.
			Socket client = m_queue.getClient();
			if (client == null)
				return;
			
			RequestHandler handler = new RequestHandler(m_product, client);
			try
			{
				m_pool.addTask(handler);
			}
			catch (Throwable ex)
			{
				handler.handleError(ex);
			}
		}
	}
	
}
