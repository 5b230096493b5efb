package com.sydalia.javaperf.lib.io;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Writer;

public abstract class WriterUtilities
{
  /**
   * A null writer is ignored; a failure on close is logged at DEBUG and not rethrown.
   */
  public static void close(Writer writer)
  {
    if (writer != null) {
      try {
        writer.close();
      }
      catch (Throwable ignored) {
        // Throwable is caught so a close in a finally block never replaces the exception already
        // being thrown.
        trace.log(TraceLevel.DEBUG, "ignored", ignored);
      }
    }
  }

  private static final Trace trace = Trace.getInstance(WriterUtilities.class);
}
