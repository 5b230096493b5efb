package com.sydalia.api.retriever.FocalPoint;

import com.sydalia.api.sharedutil.utilities.ApiException;
import com.sydalia.api.sharedutil.utilities.Logger;

/**
 * Thrown by the retriever; errorCode is the id of its message in the message catalog.
 */
public class FocalPointException extends ApiException
{
	public FocalPointException(int errorCode)
	{
		// The message is taken from the catalog entry errorCode.
		this(errorCode, Logger.getLogMSG(errorCode, null), null);
	}

	public FocalPointException(int errorCode, String errorMsg)
	{
		this(errorCode, errorMsg, null);
	}

	public FocalPointException(int errorCode, Exception cause)
	{
		this(errorCode, Logger.getLogMSG(errorCode, null), cause);
	}

	public FocalPointException(int errorCode, String errorMsg, Exception cause)
	{
		super(cause, errorMsg);
	}

	/**
	 * @return an exception of the catalog message errorCode, with the message's text
	 */
	public static FocalPointException createException(String errorCode)
	{
		// errorCode must be a decimal integer, or Integer.parseInt throws NumberFormatException.
		return new FocalPointException(Integer.parseInt(errorCode), Logger.getLogMSG(errorCode, null));
	}
}
