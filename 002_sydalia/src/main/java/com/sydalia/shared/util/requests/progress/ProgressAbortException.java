package com.sydalia.shared.util.requests.progress;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.exception.PssInternalRuntimeException;

/**
 * Marks a deliberate abort of a progress request. handleError in ProgressRequestThread ignores it
 * on purpose.
 */
public class ProgressAbortException extends PssInternalRuntimeException
{
	/**
	 * marks that the exception was created with this id
	 */
	private static final String ID;
	/**
	 * ID is the fully qualified class name. It is written into the internal data, so
	 * isAbortException can recognize the marker even when the exception is wrapped.
	 */
	private static final Class progressAbortExceptionClass=
		new ProgressAbortException[0].getClass().getComponentType();

	static
	{
		ID=progressAbortExceptionClass.getName();
	}

	public ProgressAbortException(Throwable e)
	{
		// e must not be null, because its message is read before super is called.
		super(e.getMessage(),e);

		setInternalData(ID,ID);
	}

	/**
	 * returns true if the exception is a progress abort exception
	 */
	public static boolean isAbortException(Throwable e)
	{
		if(PssInternalException.getInternalData(e,ID) == null)
			return false;

		return true;
	}
}
