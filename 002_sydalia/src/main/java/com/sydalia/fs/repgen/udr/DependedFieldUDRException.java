package com.sydalia.fs.repgen.udr;

/**
 * A field of a user-defined report was selected without the fields that it depends on.
 */
public class DependedFieldUDRException extends UDRException
{
	/**
	 * Same arguments as UDRException: the resource id picks the message the user sees.
	 */
	public DependedFieldUDRException(String resourceId, String message, String[] paramName, String[] paramValue)
	{
		super(resourceId, message, paramName, paramValue);
	}
}
