package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown when the data repository can't read or write its records.
 */
public class DataRepositoryException extends ApiException
{
	public DataRepositoryException()
	{
	}

	public DataRepositoryException(String errorMsg)
	{
		super(errorMsg);
	}

	public DataRepositoryException(Exception cause)
	{
		super(cause);
	}

	/**
	 * Every constructor passes straight to ApiException; the cause comes before the message.
	 */
	public DataRepositoryException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
