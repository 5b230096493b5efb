package com.sydalia.api.dataloader.topic;

import com.sydalia.api.sharedutil.utilities.ApiException;

/**
 * Thrown by a topic handler when a component fails to handle the topic (commit, rollback, shutdown, ...).
 */
public class TopicException extends ApiException
{
	/**
	 * Carries the failure of one topic handler, with an optional cause.
	 */
	public TopicException()
	{
	}

	public TopicException(String errorMsg)
	{
		super(errorMsg);
	}

	public TopicException(Exception cause)
	{
		super(cause);
	}

	public TopicException(Exception cause, String errorMsg)
	{
		super(cause, errorMsg);
	}
}
