package com.sydalia.pw.scheduler;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The warehouse scheduler could not read, update or run its scheduled events.
 */
public class SchedulerException extends PssInternalException
{
	public SchedulerException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, as when a job group or task cannot start.
	 */
	public SchedulerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
