package com.sydalia.pulse.pulsepoint.sampler;

/**
 * A load level of the indicators (very-light to very-high) and the communication timeout, in
 * milliseconds, that samples of that load get.
 */
public class LoadConfig
{
	private String m_loadName;
	private long m_timeout;

	public LoadConfig(String loadName, long timeout)
	{
		m_loadName = loadName;
		// The timeout is stored as given, in milliseconds; no range is checked, so zero passes.
		m_timeout = timeout;
	}

	public String getLoadName()
	{
		return m_loadName;
	}

	public long getTimeout()
	{
		return m_timeout;
	}
}
