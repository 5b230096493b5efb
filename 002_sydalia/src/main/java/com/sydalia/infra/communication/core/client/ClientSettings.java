package com.sydalia.infra.communication.core.client;

import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationException;

/**
 * Settings of the communication client, read from the communication settings once.
 */
public class ClientSettings
{
	/**
	 * Milliseconds to wait for a connection when the settings name none.
	 */
	private static final String DEFAULT_CONNECTION_TIMEOUT = "30000";

	private static volatile ClientSettings m_instance = null;

	/**
	 * The default stays in force until load succeeds: a caller that reaches these settings while
	 * they load, or after a failed load, sees 30000 ms.
	 */
	private int m_connectionTimeout = Integer.parseInt(DEFAULT_CONNECTION_TIMEOUT);

	private void load() throws CommunicationException
	{
		// A setting that is not a number throws NumberFormatException.
		m_connectionTimeout = Integer.parseInt(new CachedParameters(CommunicationConsts.PRODUCTCODE_INFRA).getParm("connection-timeout", DEFAULT_CONNECTION_TIMEOUT));
	}

	/**
	 * Reading the settings may itself send a request (the registry pings the focal point first):
	 * that request gets the default settings.
	 */
	public static synchronized ClientSettings getInstance() throws CommunicationException
	{
		if (m_instance == null)
		{
			// Set before load, so a request made during loading on this thread (the lock is
			// reentrant) gets this object with its defaults instead of loading again. If load
			// throws, m_instance stays set, and later calls return the defaults without another
			// load.
			m_instance = new ClientSettings();
			m_instance.load();
		}
		return m_instance;
	}

	public int getConnectionTimeout()
	{
		return m_connectionTimeout;
	}
}
