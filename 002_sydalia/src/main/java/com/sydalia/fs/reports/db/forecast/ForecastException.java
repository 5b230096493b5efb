package com.sydalia.fs.reports.db.forecast;

/**
 * A forecast cannot be made from the history given.
 */
public class ForecastException extends Exception
{
	public ForecastException(String message)
	{
		// The message is the only detail carried.
		super(message);
	}
}
