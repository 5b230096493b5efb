package com.sydalia.javaperf.lib.net;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.net.Socket;

public abstract class SocketUtilities
{
  /**
   * A null socket is ignored; a failure on close is logged at DEBUG and not rethrown.
   */
  public static void close(Socket socket)
  {
    if (socket != null) {
      try {
        socket.close();
      }
      catch (Throwable ignored) {
        // Throwable is caught so a close in a finally block never replaces the exception already
        // being thrown.
        trace.log(TraceLevel.DEBUG, "ignored", ignored);
      }
    }
  }

  private static final Trace trace = Trace.getInstance(SocketUtilities.class);
}
