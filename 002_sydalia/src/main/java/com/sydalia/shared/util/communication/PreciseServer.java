package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.server.Listener;
import com.sydalia.infra.communication.core.server.ListenerClients;
import com.sydalia.infra.communication.core.server.ListenerClientsDispatcher;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Starts and stops the communication listeners of a product
 */
public class PreciseServer
{

	/**
	 * One entry per product code; the first server created for a product stays registered and
	 * later ones are not stored.
	 */
	private static Hashtable<String, PreciseServer> m_servers = new Hashtable<String, PreciseServer>();

	private String m_productCode;
	private LinkedList<Listener> m_listeners = null;
	private boolean m_daemon = false;
	private CommunicationLogger m_logger = null;
	private ListenerClientsDispatcher m_dispatcher = null;

	/**
	 * prepares the server for startup. must do create before start
	 * @param product the run product
	 * @throws CommunicationException if an error occurs
	 */
	public PreciseServer(String product) throws CommunicationException
	{
		m_productCode = product;
		checkProduct();
		if (!m_servers.containsKey(m_productCode))
		{
			m_servers.put(m_productCode, this);
		}
		if (m_logger == null)
		{
			m_logger = new CommunicationLogger(m_productCode);
		}
	}

	/**
	 * attach to a server that has already been created
	 * @throws CommunicationException
	 */
	public void attach() throws CommunicationException
	{
		// Copies the state from the registered server, so the registered instance must have
		// started its listeners for attach to share them.
		PreciseServer server = m_servers.get(m_productCode);
		if (server == null)
		{
			throw new CommunicationException(
				new StringBuffer()
					.append("server for product(")
					.append(m_productCode)
					.append(") not found")
					.toString());
		}
		m_daemon = server.m_daemon;
		m_listeners = server.m_listeners;
		m_logger = server.m_logger;
		m_dispatcher = server.m_dispatcher;
	}

	/**
	 * sets the listeners to run as daemon threads
	 * <br>must do that before StartListeners
	 */
	public void startAsDaemon()
	{
		m_daemon = true;
	}

	/**
	 * start the listeners of the product from the ports file.
	 * @throws CommunicationException if any error occurs
	 */
	public void startListeners() throws CommunicationException
	{
		// Ports come from the registered table if the product registered any, otherwise from the
		// configured file.
		checkProduct();
		LinkedList<Integer> ports;
		try
		{
			ports = (new PortsData(m_productCode)).getPorts();
		}
		catch (CommunicationException e)
		{
			m_logger.logSevere("1000003", "cannot load ports file for product", null, e);
			throw e;
		}
		try
		{
			startSocketListeners(ports, m_productCode);
		}
		catch (Exception e)
		{
			throw new CommunicationException("error in listener", e);
		}

	}

	/**
	 * start a socket listener for each port
	 * @param ports   the ports
	 * @param product the product to run
	 * @throws PssInternalException if error occurs
	 */
	private void startSocketListeners(LinkedList<Integer> ports, String product) throws PssInternalException
	{
		if (ports == null)
		{
			// This exception is logged before being thrown, and startListeners then wraps it
			// again.
			CommunicationException e = new CommunicationException("internal error - ports is null");
			m_logger.logSevere("1000003", "internal error", null, e);
			throw e;
		}
		// prepare clients queues
		ListenerClients queue = new ListenerClients();
		// The dispatcher thread is a daemon whatever m_daemon is set to, so it never keeps the JVM
		// alive on its own.
		m_dispatcher = new ListenerClientsDispatcher(m_productCode, queue);
		Thread dispatherThread = new Thread(m_dispatcher, new StringBuffer().append("CommunicationDispatcher(").append(m_productCode).append(")").toString());
		dispatherThread.setDaemon(true);
		dispatherThread.start();

		// start all listeners
		m_listeners = new LinkedList<Listener>();

		// Adding 0 changes only the copy returned by getPorts, not the cached list.
		if (ports.size() == 0)
		{
			// no configured port, start a single listener on port 0
			ports.add(0);
		}
		Iterator<Integer> portsIter = ports.iterator();
		while (portsIter.hasNext())
		{
			Integer port = portsIter.next();
			Listener listener = new Listener(m_productCode, port.intValue(), m_daemon, m_logger, queue);
			m_listeners.add(listener);
			listener.start();
		}
	}

	/**
	 * check that the product is set before any method is running
	 * @throws CommunicationException if product not set
	 */
	private void checkProduct() throws CommunicationException
	{
		if (m_productCode == null)
		{
			throw new CommunicationException("product code is null. must attach to product before running this method");
		}
	}

	/**
	 * stop the running listeners of the product
	 * @throws CommunicationException if any error occurs
	 */
	public void stopListeners() throws CommunicationException
	{
		checkProduct();
		if (m_listeners == null)
		{
			throw new CommunicationException("listeners not found, maybe listener was not started?");
		}
		Iterator<Listener> listeners = m_listeners.iterator();
		while (listeners.hasNext())
		{
			Listener listener = listeners.next();
			listener.stopListen();
		}
		m_listeners = null;
		// After stopListeners, calling it again throws, because m_listeners is now null.
		m_dispatcher.stop();
		//deletes the port file
		(new PortsData(m_productCode)).removeProduct();
	}

	/**
	 * gets any running registered product
	 * @return one of the running product or null if none found
	 */
	public static String getAnyRegisteredProduct()
	{
		// Servers are never removed from the table, so a product that was stopped can still be
		// returned.
		Iterator<String> servers = m_servers.keySet().iterator();
		if (servers.hasNext())
		{
			String product = servers.next();
			return product;
		}
		return null;
	}
}
