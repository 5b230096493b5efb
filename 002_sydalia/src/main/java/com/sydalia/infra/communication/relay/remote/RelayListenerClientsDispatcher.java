/*
 * Drains a shared ListenerClients queue and submits each socket as a RemoteI3FPRequest task to a
 * pool loaded from the "listener" registry entry. run waits on the queue's monitor between
 * batches; stop sets the flag, stops the pool and wakes run so the loop can end.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.core.server.ListenerClients;
import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

import java.net.Socket;

public class RelayListenerClientsDispatcher implements Runnable
{
	private boolean m_stop = false;
	private ListenerClients m_queue;
	private TaskPoolInterface m_pool;
	
	public RelayListenerClientsDispatcher(String product, ListenerClients queue)
	throws CommunicationException
	{
		m_queue = queue;
		try
		{
			// The pool is started in the constructor so tasks can be added as soon as run begins;
			// a registry load failure surfaces as CommunicationException.
			m_pool = new TaskPoolFactory("IN").loadFromRegistry("listener");
			m_pool.start();
		}
		catch (PssInternalException exc)
		{
			throw new CommunicationException("cannot load task pool", exc);
		}
	}
	
	public void stop()
	{
		m_stop = true;
		m_pool.stop(1000);
		synchronized(m_queue)
		{
			m_queue.notifyAll();
		}
	}
	
	public void run()
	{
		while (!m_stop)
		{
			synchronized(m_queue)
			{
				startHandlers();
				// Rechecking m_stop while holding the queue lock keeps run from waiting again
				// after stop has already called notifyAll.
				if (!m_stop)
					try { m_queue.wait(); } catch (InterruptedException exc) {}
			}
		}
	}
	
	private void startHandlers()
	{
		while (true)
		{
			// A null client means the queue is empty for now; a task the pool refuses is only
			// logged and its socket is not handed anywhere else.
			Socket client = m_queue.getClient();
			if (client == null)
				break;

			RemoteI3FPRequest remoteI3FPRequest = new RemoteI3FPRequest(client);
			try 
			{
				m_pool.addTask(remoteI3FPRequest);
			}
			catch (Exception exc)
			{
				RelayLogger.warning(1000198, null, exc);
			}
		}
	}
}
