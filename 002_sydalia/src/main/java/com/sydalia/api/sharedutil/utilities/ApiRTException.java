package com.sydalia.api.sharedutil.utilities;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * The superclass of runtime  (unchecked) exceptions that are thrown by the comm
 * interfaces API.
 * <P>
 * Checked exceptions indicate conditions that a reasonable applicaton might want to catch.
 * Unchecked exceptions (RunTime) indicate software errors that should usually be fixed prior
 * to relaese.
 * <p>
 * This runtime exception class maintains the inner exception cetained, this combines both
 * exception meta data. Note that if the cause is also a {@link ApiException} or 
 * {@link ApiRTException} then it is not displayed in the stack trace, their inner cause 
 * is display right ahead of the calling exception.
 * <p> 
 * By overriding the {@link #getMessage()} the inner root cause message will be displayed
 * the message to match common patterns of testing the inner message <code>if (e.getMassage...)
 * <p>
 * An ApiRTException is allowed to be constructed with the same message as the inner exceptio
 * message, but if there is not point in doing so.
 */
public class ApiRTException extends RuntimeException
{
	/**
	 * Inner root cause exception
	 */
	protected Exception innerException = null;
	
	/**
	 * Constructs an ApiRTException with no detail message.
	 */
	public ApiRTException()
	{
	}

	/**
	 * Constructs an ApiRTException with the specified inner exception.
	 *
	 * @param cause The inner root cause exception
	 */
	public ApiRTException(Exception cause)
	{
		// No detail message is set here, so getMessage0() is null and getMessage() returns only
		// the inner exception's message.
		innerException = cause;
	}

	/**
	 * Constructs an ApiRTException with the specified detail message. The errorMessage string is
	 * saved for later retrieval by the getMessage() method. However if the innerException exits
	 * then the {@link #getMessage()} will be overruled by the message of the inner exception.
	 *
	 * @param	errorMsg	The detailed message (which is saved for later retrieval
	 * 				by the getMessage() method) note that this will be overruled by the inner
	 *				exceptions message if it exists.
	 */
	public ApiRTException(String errorMsg)
	{
		// The message is stored in RuntimeException and is read back unchanged by getMessage0().
		super(errorMsg);
	}

	/**
	 * Constructs an ApiRTException that displays the specified deatiled message and wraps
	 * an inner exception perserving that inner exception meta data.
	 *
	 * @param	errorMsg	The detailed message (which is saved for later retrieval
	 * 				by the {@link #getMessage()} ) note that this will be overruled by the inner
	 *				exceptions message if it exists
	 * @param 	cause	The caught exception the cause for this exception
	 */
	public ApiRTException(Exception cause,String errorMsg)
	{
		// The message is set before the cause, so both are kept. The cause is held only in
		// innerException, never as the Throwable cause.
		this(errorMsg);
		// Once this field is set, getMessage() reports the inner message and printStackTrace
		// prints the inner trace.
		innerException = cause;
	}

	/**
	 * Returns the detailed message string if exists
	 *
	 * @return	The detailed message given by this ApiRTException (or overruled by the inner exception
	 * 			if it exists)
	 */
	public String getMessage()
	{
		// An inner exception overrides this exception's own message, even when the inner message
		// is null.
		if (innerException == null)
			return super.getMessage();
		else
			return innerException.getMessage();
	}
	
	/**
	 * Returns the detailed message string as assigned to this class
	 */
	protected String getMessage0()
	{
		// Returns the constructor message alone, ignoring any inner exception. The print methods
		// use it to choose between delegating and printing a header.
		return super.getMessage();
	}
	
	/**
	 * Prints detailed information and meta data about this ApiRTException
	 * including the real root cause stack trace. When this exception has its own
	 * detail message, the class name and that message are printed first, followed by
	 * the stack trace of the inner exception. An inner ApiException or ApiRTException
	 * with no own detail message here prints only its own stack trace.
	 */
	public void printStackTrace(PrintWriter s)
	{
		// When the inner exception is an Api exception and there is no own message, printing
		// delegates straight to it, so chains of message-less wrappers show only the innermost
		// trace.
		if (innerException == null)
			super.printStackTrace(s);
		else if (((innerException instanceof ApiException) || (innerException instanceof ApiRTException)) && 
		         (getMessage0() == null))
			innerException.printStackTrace(s);			  
		else
		{
			// Under the PrintWriter overload, the header line is printed only when an own message
			// exists.
			if (getMessage0() != null)
			{
				// The separator constant is shared with ApiException, so both classes produce the
				// same header format.
				s.println(getClass().getName() + ApiException.CONTAINS_STR + ((getMessage0() != null) ? getMessage0() :""));
			}
			innerException.printStackTrace(s);	
		}

	}

	/**
	 * Prints detailed information and meta data about this ApiRTException
	 * including the real root cause stack trace. Unless the inner exception is an
	 * ApiException or ApiRTException and this exception has no own detail message,
	 * the class name and the detail message (if any) are printed first, followed by
	 * the stack trace of the inner exception.
	 */
	public void printStackTrace(PrintStream s)
	{
		// Unlike the PrintWriter overload, this overload always prints a header line in the final
		// branch.
		if (innerException == null)
			super.printStackTrace(s);
		else if (((innerException instanceof ApiException) || (innerException instanceof ApiRTException)) && 
		         (getMessage0() == null))
			innerException.printStackTrace(s);			  
		else
		{
			// Without an own message this prints the class name and separator followed by an empty
			// string.
			s.println(getClass().getName() + ApiException.CONTAINS_STR + ((getMessage0() != null) ? getMessage0() :""));
			innerException.printStackTrace(s);	
		}

	}
	
	/**
	 * Determines if there is a Class that could be the type of an inner exception
	 * looking at the whole list. Obviously the inner exception inner exceptions
	 * would be searched as well.
	 * 
	 * @param theExceptionList List of classes to look in if one is the type of
	 * 							an inner exception of this exception
	 * @return true if there is a class that could be an inner exception, 
	 * 			false otherwise
	 */
	public boolean isA(Collection<Class<?>> theExceptionList)
	{
	 // A match on this exception's own class returns true without looking at the inner chain.
	 if (ExceptionUtils.isOneOfAny(theExceptionList, getClass()))
     return true;
		
		// Recursion follows nested ApiException and ApiRTException instances. Any other exception
		// ends the walk and is matched by its class alone.
		if (innerException != null)
		{
			if (innerException instanceof ApiException)
				return ((ApiException) innerException).isA(theExceptionList);
			else if (innerException instanceof ApiRTException)
				return ((ApiRTException) innerException).isA(theExceptionList);
			else
			{
				// The causes of a plain inner exception are not searched.
				Class<?> innerExceptionClass = innerException.getClass();
				return ExceptionUtils.isOneOfAny(theExceptionList, innerExceptionClass);
			}
		}
		else 
			return false;
	}
}
