package com.sydalia.fs.util;

/**
 * The tables of the Report Manager could not be refreshed.
 */
public class TablesRefreshException extends Exception
{
	public TablesRefreshException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the failure that stopped the refresh as the cause.
	 */
	public TablesRefreshException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
