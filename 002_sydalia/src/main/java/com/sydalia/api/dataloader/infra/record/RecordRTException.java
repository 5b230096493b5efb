package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.utilities.ApiRTException;

/**
 * Thrown when a record or its catalog is used against its definition (unknown field, type or index).
 */
public class RecordRTException extends ApiRTException
{
	public RecordRTException()
	{
	}

	public RecordRTException(String errorMsg)
	{
		super(errorMsg);
	}

	public RecordRTException(Exception cause)
	{
		super(cause);
	}

	/**
	 * Every constructor passes straight to ApiRTException; the cause comes before the message.
	 */
	public RecordRTException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
