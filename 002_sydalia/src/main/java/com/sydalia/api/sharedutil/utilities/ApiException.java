package com.sydalia.api.sharedutil.utilities;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * The superclass of compile time (checked) exceptions that are thrown by the comm
 * interfaces API classes
 * <P>
 * Checked exceptions indicate conditions that a reasonable applicaton might want to catch.
 * Unchecked exceptions (RunTime) indicate software errors that should usually be fixed prior
 * to release.
 * <p>
 * This exception class maintains the inner exception cetained, this combines both
 * exception meta data. Note that if the cause is also a {@link ApiException} or 
 * {@link ApiRTException} then it is not displayed in the stack trace, the inner cause
 * is display right ahead of the {@code ApiException}.
 * <p> 
 * By overriding the {@link #getMessage()} the inner root cause message will be displayed
 * the message to match common patterns of testing the inner message <code>if (e.getMassage...)
 * <p>
 * An {@link ApiException} is allowed to be constructed with the same message as the inner exceptio
 * message, but if there is not point in doing so.
 */
public class ApiException extends Exception
{
	/**
	 * Separator placed between the class name and this exception's own message when
	 * printStackTrace prints a wrapped inner exception.
	 */
	public static final String CONTAINS_STR = " (Contains Exception): ";

	/**
	 * Inner root cause exception
	 */
	protected Exception innerException = null;
	
	/**
	 * Constructs an ApiException with no detail message.
	 */
	public ApiException()
	{
	}

	/**
	 * Constructs an ApiException with the specified inner exception.
	 *
	 * @param cause The inner root cause exception
	 */
	public ApiException(Exception cause)
	{
		// No detail message is set here, so getMessage0() stays null and getMessage() always
		// returns the inner exception's message.
		innerException = cause;
	}

	/**
	 * Constructs an ApiException with the specified detail message. The errorMessage string is
	 * saved for later retrieval by the getMessage() method. However if the innerException exits
	 * then the {@link #getMessage} will be overruled by the message of the inner exception.
	 *
	 * @param	errorMsg	The detailed message (which is saved for later retrieval
	 * 				by the getMessage() method) note that this will be overruled by the inner
	 *				exceptions message if it exists.
	 */
	public ApiException(String errorMsg)
	{
		super(errorMsg);
	}

	/**
	 * Constructs an ApiException that displays the specified detailed message and wraps
	 * an inner exception which preserves the inner exception meta data.
	 *
	 * @param	errorMsg	The detailed message (which is saved for later retrieval
	 * 				by the {@link #getMessage()} method) note that this will be overruled by the inner
	 *				exceptions message if it exists.
	 * @param 	cause	The caught exception the cause for this exception
	 */
	public ApiException(Exception cause, String errorMsg)
	{
		// The own message is kept in Throwable, so getMessage0() can still return it after
		// getMessage() starts deferring to the inner exception.
		this(errorMsg);
		// The cause is kept in this field, not passed to Throwable's cause, so the standard
		// "Caused by" chain is never printed; printStackTrace below prints the inner trace itself.
		innerException = cause;
	}

	/**
	 * Returns the detailed message string if exists as overruled by the inner exceptions
	 * message if it exists.
	 *
	 * @return	The detailed message
	 */
	public String getMessage()
	{
		// With a wrapped exception, the inner message wins even when this exception has its own
		// message. The inner message may itself be null.
		if (innerException == null)
			return super.getMessage();
		else
			return innerException.getMessage();
	}
	
	/**
	 * Returns the detailed message string as assigned to this class
	 * 
	 * @return The detailed message set in the construction of this class
	 */
	protected String getMessage0()
	{
		// This bypasses the getMessage() override and returns only the message given at
		// construction, or null.
		return super.getMessage();
	}

	/**
	 * Prints detailed information and meta data about this ApiException
	 * including the real root cause stack trace. When this exception has its own
	 * detail message, the class name and that message are printed first, followed by
	 * the stack trace of the inner exception. An inner ApiException or ApiRTException
	 * with no own detail message here prints only its own stack trace.
	 */
	public void printStackTrace(PrintWriter s)
	{
		// Three cases. With no inner exception, print the normal trace. With an inner ApiException
		// or ApiRTException and no own message, delegate entirely, so nested wrappers without
		// messages collapse into the innermost trace. Otherwise print an optional header line,
		// then the inner trace.
		if (innerException == null)
      super.printStackTrace(s);
		else if (((innerException instanceof ApiException) || (innerException instanceof ApiRTException)) && 
       (getMessage0() == null))
      innerException.printStackTrace(s);
		else
		{
			// The header appears only when an own message exists. This exception's own frames are
			// never printed once an inner exception is present.
			if (getMessage0() != null) 
			{
			  // The null check inside the expression always passes here, because the enclosing if
			  // already ensured a message exists.
			  s.println(getClass().getName() + CONTAINS_STR + ((getMessage0() != null) ? getMessage0() :""));
			}
			innerException.printStackTrace(s);	
		}
	}

	/**
	 * Prints detailed information and meta data about this ApiException
	 * including the real root cause stack trace. When this exception has its own
	 * detail message, the class name and that message are printed first, followed by
	 * the stack trace of the inner exception. An inner ApiException or ApiRTException
	 * with no own detail message here prints only its own stack trace.
	 */
	public void printStackTrace(PrintStream s)
	{
		// Same rules as the PrintWriter overload. Keep both overloads in step, since callers may
		// use either.
		if (innerException == null)
		{
			super.printStackTrace(s);
			return;
		}
		
		// Delegating to a nested Api exception lets its own rules apply recursively down the
		// chain.
		if (((innerException instanceof ApiException) || (innerException instanceof ApiRTException)) && 
		    (getMessage0() == null))
		{
			innerException.printStackTrace(s);			  
		}
		else
		{
			// Without an own message, no header is printed, so a plain inner exception's trace
			// appears alone.
			if (getMessage0() != null)
			{
				s.println(getClass().getName() + CONTAINS_STR + ((getMessage0() != null) ? getMessage0() :""));
			}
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
	 // This exception's own class is checked first, so a match here ends the search before any
	 // inner exception is examined.
	 if (ExceptionUtils.isOneOfAny(theExceptionList, getClass()))
     return true;
		
		// The search follows the chain only through ApiException and ApiRTException. Any other
		// inner exception is checked by its class alone, and its own causes are not searched.
		if (innerException != null)
		{
			// Only one inner exception is followed per level, so this recursion ends at the first
			// plain exception or at a null inner exception.
			if (innerException instanceof ApiException)
				return ((ApiException) innerException).isA(theExceptionList);
			else if (innerException instanceof ApiRTException)
				return ((ApiRTException) innerException).isA(theExceptionList);
			else
			{
				Class<?> innerExceptionClass = innerException.getClass();
				return ExceptionUtils.isOneOfAny(theExceptionList, innerExceptionClass);
			}
		}
		else 
			return false;
	}
}
