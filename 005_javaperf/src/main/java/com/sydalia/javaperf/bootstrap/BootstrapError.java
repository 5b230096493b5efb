package com.sydalia.javaperf.bootstrap;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This error is thrown if an unrecoverable bootstrap failure occurs.
 */
public class BootstrapError extends Error
{
  /** The serialVersionUID. */
  private static final long serialVersionUID = 1L;

  /**
   * Create a new bootstrap error with the specified message.
   *
   * @param message The exception message.
   */
  /*package*/ BootstrapError(String message)
  {
    this(null, message, null);
  }

  /**
   * Create a new bootstrap error with the specified message
   * and the specified message parameter.
   *
   * @param message The exception message.
   * @param parameter The parameter.
   */
  /*package*/ BootstrapError(String message, Object parameter)
  {
    this(null, message, parameter);
  }

  /**
   * Create a new bootstrap error with the specified message
   * and the specified message parameters.
   *
   * @param message The exception message.
   * @param parameters The message parameters.
   */
  /*package*/ BootstrapError(String message, Object[] parameters)
  {
    this(null, message, parameters);
  }

  /**
   * Create a new bootstrap error based on the specified reference throwable.
   *
   * @param cause The reference throwable.
   */
  /*package*/ BootstrapError(Throwable cause)
  {
    this(cause, null);
  }

  /**
   * Create a new bootstrap error with the specified throwable and message.
   *
   * @param cause The reference throwable.
   * @param message The new error message.
   */
  /*package*/ BootstrapError(Throwable cause, String message)
  {
    this(cause, message, null);
  }

  /**
   * Create a new bootstrap error with the specified throwable, message
   * and message parameter.
   *
   * @param cause The reference throwable.
   * @param message The new error message.
   * @param parameter The parameter.
   */
  /*package*/ BootstrapError(Throwable cause, String message, Object parameter)
  {
    super(message);
    // A single parameter is always wrapped, so even null gives a one-element array.
    parameters = new Object[] { parameter };
    this.cause = cause;
  }

  /**
   * Create a new bootstrap error with the specified throwable and message.
   *
   * @param cause The reference throwable.
   * @param message the error message.
   * @param parameters The message parameters.
   */
  /*package*/ BootstrapError(Throwable cause, String message, Object[] parameters)
  {
    super(message);
    // A null array becomes empty, so getMessageParameters never returns null.
    if (null == parameters) {
      parameters = new Object[0];
    }
    this.parameters = parameters;
    this.cause = cause;
  }

  /**
   * Return a cloned copy of the message parameters.
   *
   * @return A cloned copy of the message parameters.
   */
  public Object[] getMessageParameters()
  {
    // Make cloned copy, so clients cannot modify data
    return parameters.clone();
  }

  /**
   * Return the reference throwable.
   *
   * @return The reference throwable.
   */
  public Throwable getCause()
  {
    // Keeps its own cause field instead of the one in Throwable, so initCause does not change what
    // is returned here.
    return cause;
  }

  /**
   * Print the stack trace to the standard error stream.
   */
  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  /**
   * Print the stack trace to the specified print stream.
   *
   * @param out The stream to print to.
   */
  public void printStackTrace(final PrintStream out)
  {
    // Locks the stream so the cause chain is not interleaved with output from other threads.
    synchronized (out) {
      super.printStackTrace(out);
      if (null != cause) {
        // The cause's own trace follows this label; nested BootstrapErrors repeat the pattern.
        out.print("Caused by: ");
        cause.printStackTrace(out);
      }
    }
  }

  /**
   * Print the stack trace to the specified print writer.
   *
   * @param out The print writer to print to.
   */
  public void printStackTrace(final PrintWriter out)
  {
    synchronized (out) {
      super.printStackTrace(out);
      if (null != cause) {
        out.print("Caused by: ");
        cause.printStackTrace(out);
      }
    }
  }

  // *** DATA ***

  /**
   * The message parameters.
   */
  private final Object[] parameters;

  /**
   * The reference throwable.
   */
  private final Throwable cause;
}
