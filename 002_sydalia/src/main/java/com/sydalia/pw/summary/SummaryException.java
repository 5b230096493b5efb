package com.sydalia.pw.summary;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A summary run of a warehouse table failed.
 */
public class SummaryException extends PssInternalException
{
	/**
	 * Keeps the cause so the failed statement's error reaches the caller.
	 */
	public SummaryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
