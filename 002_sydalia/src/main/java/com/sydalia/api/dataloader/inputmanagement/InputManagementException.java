package com.sydalia.api.dataloader.inputmanagement;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown when the input of the data loader can't be read or parsed.
 */
public class InputManagementException extends ApiException
{
	/**
	 * Mirrors ApiException's constructors, so a cause, a message or both can be given.
	 */
	public InputManagementException()
	{
	}

	public InputManagementException(String errorMsg)
	{
		super(errorMsg);
	}

	public InputManagementException(Exception cause)
	{
		super(cause);
	}

	public InputManagementException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
