package com.sydalia.shared.util.exception;

import com.sydalia.shared.util.ui.UiMessage;

/**
 * The exception of the infrastructure layers: a PssInternalException built from a cause and a
 * text, an error number and a text, or a ready message.
 */
public class InfraException
	extends PssInternalException
{
	/**
	 * When the cause is itself a platform exception, its error number, parameters and log data are
	 * taken over.
	 */
	public InfraException(Throwable exception, String msg)
	{
		super(exception, msg);
	}

	public InfraException(int errNumber, String msg)
	{
		super(errNumber, msg);
	}

	public InfraException(UiMessage message)
	{
		super(message);
	}
}
