package com.sydalia.fs.scheduler;

/**
 * The report scheduler could not read or run its scheduled events.
 */
public class SchedulerException extends Exception
{
	public SchedulerException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the failure that stopped the scheduler as the cause.
	 */
	public SchedulerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
