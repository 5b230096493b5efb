/*
 * Mirrors every write to a trace stream before passing it on to the wrapped output. The first
 * write of any kind first puts a header line with the given details and a timestamp into the
 * trace. Flush flushes the trace first, then the wrapped stream. Close closes only the wrapped
 * stream and drops the reference to it, leaving the trace open.
 */
package com.sydalia.infra.communication.core.streams;

import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.io.OutputStream;

public class TraceOutputStream extends OutputStream
{
  private OutputStream  orig;
  private OutputStream  trace;
  private boolean      headerDone = false;
  private String       m_headerDetails; 

  public TraceOutputStream( OutputStream _orig, OutputStream traceTarget, String headerDetails )
  {
    orig = _orig;
    trace = traceTarget;
    m_headerDetails = headerDetails;
  }

  @Override
  public void write( int i ) throws IOException
  {    
    traceHeader();
    // The trace is written first, so a failure in the wrapped stream still leaves the bytes
    // recorded.
    trace.write( i );
    orig.write( i );
  }

  @Override
  public void write( byte[] buffer ) throws IOException
  {
    traceHeader();
    trace.write( buffer );
    orig.write( buffer );
  }

  @Override
  public void write( byte[] buffer, int off, int len ) throws IOException
  {
    traceHeader();
    trace.write( buffer, off, len );
    orig.write( buffer, off, len );
  }

  @Override
  public void close() throws IOException
  {
    orig.close();
    // Later calls that use orig would raise a NullPointerException rather than write.
    orig=null; //to prevent writes
  }

  private void traceHeader() throws IOException
  {
    if ( !headerDone )
    {
      // Set before writing, so the header appears at most once per instance.
      headerDone = true;
      String header = "\n\noutput trace (" + m_headerDetails + ") starting ("
          + new EnhancedTime().getTimeForTextMessage( true ) + "):\n\n";
      trace.write( header.getBytes( "UTF-8" ) );
    }
  }

  @Override
  public void flush() throws IOException
  {
    // Flushing the trace first makes its contents available before the wrapped stream sends its
    // data.
    trace.flush();
    orig.flush();
  }
}
