package com.sydalia.javaperf.lib.io;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.InputStream;

public abstract class InputStreamUtilities
{
  /**
   * A null stream is ignored; a failure on close is logged at DEBUG and not rethrown.
   */
  public static void close(InputStream stream)
  {
    if (stream != null) {
      try {
        stream.close();
      }
      catch (Throwable ignored) {
        // Throwable is caught so a close in a finally block never replaces the exception already
        // being thrown.
        trace.log(TraceLevel.DEBUG, "ignored", ignored);
      }
    }
  }

  private static final Trace trace = Trace.getInstance(InputStreamUtilities.class);
}
