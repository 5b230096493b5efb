package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.sharedutil.utilities.ApiRTException;

/**
 * Unchecked wrapper of a data loader failure, thrown where the interface allows no checked exception.
 */
public class DataLoaderRTException extends ApiRTException
{
	/**
	 * Unchecked, so callers and interfaces need not declare it.
	 */
	public DataLoaderRTException()
	{
	}

	public DataLoaderRTException(String errorMsg)
	{
		super(errorMsg);
	}

	public DataLoaderRTException(Exception cause)
	{
		super(cause);
	}

	public DataLoaderRTException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
