package com.sydalia.api.dataloader.infra.transaction;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown when the state of a transaction can't be saved.
 */
public class TransSaveException extends ApiException
{
	public TransSaveException()
	{
	}

	public TransSaveException(String errorMsg)
	{
		super(errorMsg);
	}

	public TransSaveException(Exception cause)
	{
		super(cause);
	}

	/**
	 * Every constructor passes straight to ApiException; the cause comes before the message.
	 */
	public TransSaveException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
