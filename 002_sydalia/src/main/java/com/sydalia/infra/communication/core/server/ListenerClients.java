package com.sydalia.infra.communication.core.server;

import java.net.Socket;
import java.util.LinkedList;

/**
 * The accepted client sockets that wait for a handler, first in first out. Adding a client wakes
 * the dispatchers that wait on this queue.
 */
public class ListenerClients
{
	private LinkedList<Socket> m_clients = new LinkedList<Socket>();

	public synchronized void addClient(Socket client)
	{
		m_clients.addLast(client);
		// notifyAll, not notify, so every waiting dispatcher wakes; one that wakes may still find
		// the queue empty and get null.
		notifyAll();
	}

	/**
	 * The oldest waiting client, or null when none waits.
	 */
	public synchronized Socket getClient()
	{
		return m_clients.isEmpty() ? null : m_clients.removeFirst();
	}
}
