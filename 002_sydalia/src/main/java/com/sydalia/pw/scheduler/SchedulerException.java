package com.sydalia.pw.scheduler;

/**
 * The warehouse scheduler could not read, update or run its scheduled events.
 */
public class SchedulerException extends Exception
{
	public SchedulerException(String message)
	{
		super(message);
	}

	public SchedulerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
