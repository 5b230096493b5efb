package com.sydalia.javaperf.services;

/**
 * A service could not do what it was asked.
 */
public class ServiceException extends Exception
{
	public ServiceException(String message)
	{
		// The message is the only detail; no cause is kept.
		super(message);
	}
}
