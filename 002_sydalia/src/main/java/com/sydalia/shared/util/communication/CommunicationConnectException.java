package com.sydalia.shared.util.communication;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The target could not be reached: the host is unknown, the connection was refused or timed out,
 * or the product's port file is missing. isConnectError finds such an error in a chain of causes.
 */
public class CommunicationConnectException extends CommunicationException
{
	/**
	 * Set by setUnknownHostError; isUnknownHostError finds it anywhere in a chain of causes.
	 */
	private boolean m_unknownHost = false;

	private boolean m_connectTimeout = false;

	public CommunicationConnectException(String msg)
	{
		super(msg);
	}

	public CommunicationConnectException(String msg, Throwable exception)
	{
		super(msg, exception);
	}

	public void setUnknownHostError()
	{
		m_unknownHost = true;
	}

	public void setConnectTimeoutError()
	{
		m_connectTimeout = true;
	}

	/**
	 * True when the error or one of its causes is a connect failure.
	 */
	public static boolean isConnectError(Throwable e)
	{
		// Walks e and then its causes; a null e gives false.
		for (Throwable current = e; current != null; current = next(current))
		{
			// Any CommunicationConnectException counts, whatever its flags; a
			// CommunicationIOException counts only when it is marked as a connect error.
			if ((current instanceof CommunicationConnectException) || (current instanceof ConnectException)
				|| ((current instanceof CommunicationIOException) && ((CommunicationIOException) current).isConnectError()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the error or one of its causes tells that the host name is unknown.
	 */
	public static boolean isUnknownHostError(Throwable e)
	{
		for (Throwable current = e; current != null; current = next(current))
		{
			if ((current instanceof UnknownHostException)
				|| ((current instanceof CommunicationConnectException) && ((CommunicationConnectException) current).m_unknownHost))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the error or one of its causes is a timeout while connecting.
	 */
	public static boolean isConnectTimeOutException(Throwable e)
	{
		for (Throwable current = e; current != null; current = next(current))
		{
			// A SocketTimeoutException counts wherever in the chain it was thrown, whether while
			// connecting or while reading.
			if ((current instanceof SocketTimeoutException)
				|| ((current instanceof CommunicationConnectException) && ((CommunicationConnectException) current).m_connectTimeout))
			{
				return true;
			}
		}
		return false;
	}
}
