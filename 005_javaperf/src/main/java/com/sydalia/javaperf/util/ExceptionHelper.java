package com.sydalia.javaperf.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for reporting exceptions.
 */
public abstract class ExceptionHelper
{
  /**
   * The stack trace of the throwable, with its causes, as printStackTrace prints it.
   */
  public static String getStackTrace(Throwable throwable)
  {
    StringWriter buffer = new StringWriter();
    PrintWriter out = new PrintWriter(buffer);
    throwable.printStackTrace(out);
    // Closing flushes the writer, so the buffer holds the whole trace before it is read.
    out.close();
    return buffer.toString();
  }
}
