package com.sydalia.javaperf.lib.rmi;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * An IOException that may carry a nested exception.
 */
public class InvokeChannelException extends IOException
{
  private static final long serialVersionUID = 1;
  /**
   * Kept in this class rather than handed to the superclass. getCause below returns this field.
   */
  private final Throwable cause;

  /**
   * Create an InvokeChannelException.
   * <P>
   */
  public InvokeChannelException()
  {
    this.cause = null;
  }

  /**
   * Create an InvokeChannelException which provides a string message.
   * <P>
   */
  public InvokeChannelException(String string)
  {
    super(string);
    this.cause = null;
  }

  /**
   * Create an exception with a message and a throwable object as nested exception.
   * @param cause  The originating throwable object.
   */
  public InvokeChannelException(String string, Throwable cause)
  {
    super(string);
    this.cause = cause;
  }

  /**
   * Create an exception with a throwable object as nested exception.
   * @param cause  The originating throwable object.
   */
  public InvokeChannelException(Throwable cause)
  {
    this.cause = cause;
  }

  /**
   * Get the nested exception.
   * <P>
   * @return The exception.
   */
  public Throwable getCause()
  {
    return cause;
  }

  /**
   * Print the stack trace of this exception and the nested exception.
   */
  public void printStackTrace()
  {
    // Goes to System.err through the PrintStream overload.
    printStackTrace(System.err);
  }

  /**
   * Print the stack trace of this exception and the nested exception to
   * the specified output stream.
   * <P>
   * @param stream       The output stream.
   */
  public void printStackTrace(PrintStream stream)
  {
    // Holding the stream's lock keeps this trace and the nested one together when other threads
    // print to the same stream.
    synchronized (stream) {
      super.printStackTrace(stream);
      if (cause != null) {
        stream.print("Caused by ");
        cause.printStackTrace(stream);
      }
    }
  }

  /**
   * Print the stack trace of this exception and the nested exception to
   * the specified writer.
   * <P>
   * @param writer       The writer.
   */
  public void printStackTrace(PrintWriter writer)
  {
    // Holding the writer's lock keeps both traces together for the same reason as the PrintStream
    // overload.
    synchronized (writer) {
      super.printStackTrace(writer);
      if (cause != null) {
        writer.print("Caused by ");
        cause.printStackTrace(writer);
      }
    }
  }
}
