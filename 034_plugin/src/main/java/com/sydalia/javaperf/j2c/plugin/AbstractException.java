package com.sydalia.javaperf.j2c.plugin;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *	This is the base class for all exceptions and improves some of the
 *	exception messaging for the base Exception/IOException classes.
 */
class AbstractException extends IOException {

	/**
	 *	Constructs an AbstractException with the specified detail
	 *	message.
	 *	@param	message	The detail message.
	 */
	protected AbstractException(String message) {
		// The cause is kept in this class's own field, so getCause and printStackTrace report it
		// rather than the inherited cause.
		super(message);
		cause = null;
	}

	/**
	 *	Constructs an AbstractException with the specified detail
	 *	message and cause.
	 *	@param	message	The detail message.
	 *	@param	cause	The cause of the exception.
	 */
	public AbstractException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	/**
	 *	Constructs an AbstractException with the cause.
	 *	@param	cause	The cause of the exception.
	 */
	public AbstractException(Throwable cause) {
		// The detail message is left null here; only the cause is recorded.
		this.cause = cause;
	}

	/**
	 *	Returns the cause of this exception.
	 *	@return	The cause of this exception.
	 */
	public Throwable getCause() {
		return cause;
	}

	/**
	 *	Prints this exception's stack trace to standard error.
	 *	Output will be sent to the value of '<code>System.err</code>'
	 */
	public void printStackTrace() {
		printStackTrace(System.err);
	}

	/**
	 *	Prints this exception's stack trace to the specified print
	 *	stream.
	 *	@param out The stream to use for output.
	 */
	public void printStackTrace(PrintStream out) {
		// Holding the stream lock keeps this trace and its cause's trace together when other
		// threads print to the same stream.
		synchronized(out) {
			super.printStackTrace(out);
			// A null cause prints only this exception's own trace, with no "Caused by" line.
			if(cause != null) {
				out.print("Caused by ");
				cause.printStackTrace(out);
			}
		}
	}

	/**
	 *	Prints this exception's stack trace to the specified print
	 *	writer.
	 *	@param out The stream to use for output.
	 */
	public void printStackTrace(PrintWriter out) {
		synchronized(out) {
			super.printStackTrace(out);
			if(cause != null) {
				out.print("Caused by ");
				cause.printStackTrace(out);
			}
		}
	}

	/** The cause of this exception. */
	private final Throwable cause;

	private static final long	serialVersionUID = 1L;

}
