package com.sydalia.autodiscovery.engine;

import java.util.Hashtable;
import java.util.Map;

/**
 * The connection settings (OS type and credentials) of the hosts that have no i3 listener, by
 * host name, as the user gave and verified them.
 */
public class ServersSettings
{
	/**
	 * Created once, when the class loads.
	 */
	private static final ServersSettings m_instance = new ServersSettings();

	/**
	 * Hashtable synchronizes each call, so threads can set and read settings at the same time. A
	 * null host name throws.
	 */
	private Map<String, ServerSettings> m_serversSettings = new Hashtable<String, ServerSettings>();

	public static ServersSettings getInstance()
	{
		return m_instance;
	}

	/**
	 * Replaces the settings kept for the same host name.
	 */
	public void setServerSettings(ServerSettings settings)
	{
		m_serversSettings.put(settings.getHostName(), settings);
	}

	/**
	 * @return the settings of the host, or null when none were given
	 */
	public ServerSettings getServerCredentials(String hostName)
	{
		return m_serversSettings.get(hostName);
	}
}
