package com.sydalia.shared.util.communication;

import java.io.IOException;

/**
 * An error answer in the header of a server's response; it tells whether the server could not be
 * reached (a relay's 502) and whether the answer came from an Apache server.
 */
public class CommunicationIOException extends IOException
{
	/**
	 * Read by CommunicationConnectException.isConnectError when it walks a chain of causes.
	 */
	private boolean m_connectError = false;

	private boolean m_apacheError = false;

	public CommunicationIOException(String msg)
	{
		super(msg);
	}

	public void setConnectError(boolean connectError)
	{
		m_connectError = connectError;
	}

	public boolean isConnectError()
	{
		return m_connectError;
	}

	public void setApacheError(boolean apacheError)
	{
		m_apacheError = apacheError;
	}

	public boolean isApacheError()
	{
		return m_apacheError;
	}
}
