package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown when the output of the data loader can't be written.
 */
public class OutputterException extends ApiException
{
	/**
	 * Same constructor set as ApiException: none, a message, a cause, or both.
	 */
	public OutputterException()
	{
	}

	public OutputterException(String errorMsg)
	{
		super(errorMsg);
	}

	public OutputterException(Exception cause)
	{
		super(cause);
	}

	public OutputterException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
