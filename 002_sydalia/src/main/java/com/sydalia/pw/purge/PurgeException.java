package com.sydalia.pw.purge;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A purge of warehouse data failed.
 */
public class PurgeException extends PssInternalException
{
	/**
	 * The cause is passed on to PssInternalException, so the underlying failure stays in the
	 * chain.
	 */
	public PurgeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
