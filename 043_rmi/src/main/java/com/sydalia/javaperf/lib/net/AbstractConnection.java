/*
 * tie starts two daemon threads, one for each direction: this connection's input into the other's
 * output, and the other's input into this one's output. Each thread closes its target once its
 * stream ends or fails.
 */
package com.sydalia.javaperf.lib.net;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tie for every connection: one thread a direction copies until end of stream, then closes both.
 */
public abstract class AbstractConnection implements Connection
{
  public void tie(final Connection connection) throws IOException
  {
    pipe(getInputStream(), connection.getOutputStream(), connection);
    pipe(connection.getInputStream(), getOutputStream(), this);
  }

  private static void pipe(final InputStream in, final OutputStream out, final Connection target)
  {
    Thread thread = new Thread("tie") {
      public void run()
      {
        byte[] buffer = new byte[4096];
        try {
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            // Flushing after each chunk forwards the data at once.
            out.flush();
          }
        }
        catch (IOException cause) {
          trace.log(TraceLevel.DEBUG, this, "ignored", cause);
        }
        finally {
          try {
            // Closing in finally covers both end of stream and an I/O error.
            target.close();
          }
          catch (IOException ignored) {
            trace.log(TraceLevel.DEBUG, this, "ignored", ignored);
          }
        }
      }
    };
    // Daemon threads do not keep the JVM running.
    thread.setDaemon(true);
    thread.start();
  }

  private static final Trace trace = Trace.getInstance(AbstractConnection.class);
}
