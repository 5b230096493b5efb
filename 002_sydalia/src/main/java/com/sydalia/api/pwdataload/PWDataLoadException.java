package com.sydalia.api.pwdataload;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown when a data file of the PW data load can't be read, parsed or loaded.
 */
public class PWDataLoadException extends ApiException
{
	/**
	 * Same constructor set as ApiException: none, a message, a cause, or both.
	 */
	public PWDataLoadException()
	{
	}

	public PWDataLoadException(String errorMsg)
	{
		super(errorMsg);
	}

	public PWDataLoadException(Exception cause)
	{
		super(cause);
	}

	public PWDataLoadException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
