package com.sydalia.fs.repgen;

/**
 * A report could not be generated.
 */
public class RepGenException extends Exception
{
	public RepGenException(String message)
	{
		// Carries only a message; callers that wrap another exception pass only its message.
		super(message);
	}
}
