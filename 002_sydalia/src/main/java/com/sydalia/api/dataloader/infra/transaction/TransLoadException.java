package com.sydalia.api.dataloader.infra.transaction;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown when the saved state of a transaction can't be loaded.
 */
public class TransLoadException extends ApiException
{
	public TransLoadException()
	{
	}

	public TransLoadException(String errorMsg)
	{
		super(errorMsg);
	}

	public TransLoadException(Exception cause)
	{
		super(cause);
	}

	/**
	 * Every constructor passes straight to ApiException; the cause comes before the message.
	 */
	public TransLoadException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
