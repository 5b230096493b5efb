package com.sydalia.shared.util.communication;

import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InterruptedIOException;

/**
 * A failure in the communication layer. A timeout is marked on the exception itself, and
 * isTimeoutError finds such a mark (or a socket read timeout) anywhere in a chain of causes.
 */
public class CommunicationException extends PssInternalException
{
	private boolean m_isTimeout = false;

	public CommunicationException()
	{
		super();
	}

	public CommunicationException(String msg)
	{
		super(msg);
	}

	public CommunicationException(String msg, Throwable exception)
	{
		super(msg, exception);
	}

	public void setIsTimeout()
	{
		m_isTimeout = true;
	}

	public boolean isTimeout()
	{
		return m_isTimeout;
	}

	/**
	 * True when the request was cut off while it waited: a read timed out or a wait was interrupted.
	 */
	public boolean isInterrupted()
	{
		// Only the causes are looked at, not this exception itself.
		for (Throwable current = getCause(); current != null; current = next(current))
		{
			if (current instanceof InterruptedIOException)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the error or one of its causes is a communication timeout.
	 */
	public static boolean isTimeoutError(Throwable e)
	{
		for (Throwable current = e; current != null; current = next(current))
		{
			if ((current instanceof CommunicationException) && ((CommunicationException) current).isTimeout())
			{
				return true;
			}
			// SocketTimeoutException is an InterruptedIOException, so a socket timeout in the
			// chain counts even when no exception was marked.
			if (current instanceof InterruptedIOException)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The cause of an error, or null at the end of the chain (or where it loops back).
	 */
	static Throwable next(Throwable e)
	{
		Throwable cause = e.getCause();
		// A cause that is the exception itself ends the walk, so the loops over causes stop there.
		return (cause == e) ? null : cause;
	}
}
