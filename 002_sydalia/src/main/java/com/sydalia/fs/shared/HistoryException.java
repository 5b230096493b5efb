package com.sydalia.fs.shared;

/**
 * The warehouse holds too little history for a capacity planning report.
 */
public class HistoryException extends Exception
{
	/**
	 * Holds only a message. Unlike SchedulerException, it takes no cause.
	 */
	public HistoryException(String message)
	{
		super(message);
	}
}
