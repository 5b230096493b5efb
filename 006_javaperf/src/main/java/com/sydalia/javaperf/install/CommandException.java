/*
 * Exception that keeps its own cause field and prints that cause's trace after its own, prefixed
 * with a label. The single-argument Throwable constructor leaves the message null, because it
 * calls the no-argument super constructor.
 */
package com.sydalia.javaperf.install;

import java.io.PrintStream;
import java.io.PrintWriter;

public class CommandException extends Exception
{
  private static final long serialVersionUID = 1L;
  private final Throwable cause;

  public CommandException()
  {
    super();
    this.cause = null;
  }

  public CommandException(String msg) {
    super(msg);
    this.cause = null;
  }

  public CommandException(Throwable cause) {
    this.cause = cause;
  }

  public Throwable getCause() {
    return this.cause;
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  public void printStackTrace(PrintStream ps) {
    // Locking the stream keeps this trace and the cause's trace together when other threads print
    // to it as well.
    synchronized (ps) {
      super.printStackTrace(ps);
      if (this.cause != null) {
        ps.print("Cased by ");
        this.cause.printStackTrace(ps);
      }
    }
  }

  public void printStackTrace(PrintWriter pw) {
    synchronized (pw) {
      super.printStackTrace(pw);
      if (this.cause != null) {
        pw.print("Cased by ");
        this.cause.printStackTrace(pw);
      }
    }
  }
}
