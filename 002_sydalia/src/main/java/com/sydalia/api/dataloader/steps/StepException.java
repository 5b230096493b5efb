package com.sydalia.api.dataloader.steps;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown when a step of the data loader fails to process a record.
 */
public class StepException extends ApiException
{
	/**
	 * Carries the failure of one step, with an optional cause and message.
	 */
	public StepException()
	{
	}

	public StepException(String errorMsg)
	{
		super(errorMsg);
	}

	public StepException(Exception cause)
	{
		super(cause);
	}

	public StepException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
