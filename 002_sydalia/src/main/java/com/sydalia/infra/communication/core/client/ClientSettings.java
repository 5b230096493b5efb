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

	private int m_connectionTimeout;

	private ClientSettings() throws CommunicationException
	{
		m_connectionTimeout = Integer.parseInt(new CachedParameters(CommunicationConsts.PRODUCTCODE_INFRA).getParm("connection-timeout", DEFAULT_CONNECTION_TIMEOUT));
	}

	public static ClientSettings getInstance() throws CommunicationException
	{
		if (m_instance == null)
		{
			m_instance = new ClientSettings();
		}
		return m_instance;
	}

	public int getConnectionTimeout()
	{
		return m_connectionTimeout;
	}
}
