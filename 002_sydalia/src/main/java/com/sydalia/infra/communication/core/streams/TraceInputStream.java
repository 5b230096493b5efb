/*
 * Passes reads through from the wrapped stream and copies every byte read into a trace stream. The
 * first read, even one that returns end of stream, first writes a header line with the given
 * details and a timestamp. Closing closes only the wrapped input, not the trace target.
 */
package com.sydalia.infra.communication.core.streams;

import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TraceInputStream extends InputStream
{
  private InputStream  in;
  private OutputStream trace;
  private boolean      headerDone = false;
  private String       m_headerDetails;

  public TraceInputStream( InputStream origInput, OutputStream traceTarget, String headerDetails )
  {
    in = origInput;
    trace = traceTarget;
    m_headerDetails = headerDetails;
  }

  @Override
  public int read() throws IOException
  {
    int i = in.read();
    // The header comes after the read returns, so it is written even when that first read hits end
    // of stream.
    traceHeader();
    if ( i != -1 )
    {
      // The char cast keeps the value 0 to 255, and write(int) stores only its low byte, so the
      // trace gets the byte that was read.
      trace.write( ( char ) i );
    }
    return i;
  }

  @Override
  public int read( byte[] b ) throws IOException
  {
    int n = in.read( b );
    traceHeader();
    // A return of 0 or -1 writes nothing to the trace.
    if ( n > 0 )
    {
      trace.write( b, 0, n );
    }
    return n;
  }

  @Override
  public int read( byte[] b, int off, int len ) throws IOException
  {
    int n = in.read( b, off, len );
    traceHeader();
    if ( n > 0 )
    {
      trace.write( b, off, n );
    }
    return n;
  }

  @Override
  public void close() throws IOException
  {
    in.close();
  }

  private void traceHeader() throws IOException
  {
    if ( !headerDone )
    {
      // The flag is set before writing, so a failed header write is not retried on the next read.
      headerDone = true;
      String header = "\n\ninput trace (" + m_headerDetails + ") starting ("
          + new EnhancedTime().getTimeForTextMessage( true ) + "):\n\n";
      trace.write( header.getBytes( "UTF-8" ) );
    }
  }

}
