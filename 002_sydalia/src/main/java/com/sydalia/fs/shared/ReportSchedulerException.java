package com.sydalia.fs.shared;

/**
 * The report scheduler could not be started.
 */
public class ReportSchedulerException extends Exception
{
	public ReportSchedulerException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the failure that stopped the start as the cause.
	 */
	public ReportSchedulerException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
