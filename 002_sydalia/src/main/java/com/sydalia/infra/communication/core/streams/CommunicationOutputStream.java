package com.sydalia.infra.communication.core.streams;

import com.sydalia.infra.communication.core.server.MessageRunnerWorker;
import com.sydalia.infra.communication.core.server.QueryStringParms;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.shared.util.communication.CommunicationException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * wrapper for infrastructure output stream. adds encryption and tracing as
 * necessary
 */
public class CommunicationOutputStream extends OutputStream
{
  private OutputStream        m_stream;
  private MessageRunnerWorker m_runner;
  private boolean             m_useSdk;

  /**
   * Constructor for CommunicationOutputStream
   * 
   * @param socket
   * @param parms
   * @param runner
   * @throws CommunicationException
   */
  public CommunicationOutputStream( OutputStream socket, QueryStringParms parms,
      MessageRunnerWorker runner ) throws CommunicationException
  {
    // The output layers mirror the input side: buffering over the socket, then optional encryption
    // on top.
    this.m_stream = socket;
    this.m_runner = runner;
    // This constructor needs a non-null runner, because the SDK flag is read from it right away.
    this.m_useSdk = m_runner.getSdkHandler().use();

    // wrap this stream with buffering stream
    m_stream = new BufferedOutputStream( m_stream, 64000 );

    // change to encryption stream if necessary
    if ( parms.isEncryptionOn() )
    {
      m_stream = CryptStreamFactory.getInstance().produceOutputStream( m_stream,
          parms.getMsgCode() );
    }
  }

  /**
   * @param socket
   * @param msgCode
   * @param installModeKey
   * @param encrypt
   * @param cryptPath
   * @throws CommunicationException
   */
  public CommunicationOutputStream( OutputStream socket, String msgCode,
      boolean installModeKey, boolean encrypt, String cryptPath )
      throws CommunicationException
  {
    m_stream = socket;
    m_runner = null;
    m_useSdk = false;

    // wrap this stream with buffering stream
    m_stream = new BufferedOutputStream( m_stream, 64000 );

    // change to encryption stream if necessary
    if ( encrypt )
    {
      m_stream = CryptStreamFactory.getInstance( cryptPath, installModeKey ).produceOutputStream( m_stream,
          msgCode );
    }
  }

  /**
   * @param traceFile
   * @param traceHeader
   */
  public void setTrace( OutputStream traceFile, String traceHeader )
  {
    // change to tracing stream
    this.m_stream = new TraceOutputStream( this.m_stream, traceFile, traceHeader );
  }

  /**
   * @see java.io.OutputStream#flush()
   */
  @Override
  public void flush() throws IOException
  {
    // Callers must flush for data to leave the 64000-byte buffer. The separator write in
    // ServerClassData does this for its own stream.
    m_stream.flush();
  }

  /**
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write( int b ) throws IOException
  {
    m_stream.write( b );
    if ( m_useSdk )
    {
      m_runner.getSdkRecord().addBytesWrite( 1 );
    }
  }

  /**
   * @see java.io.OutputStream#write(byte[])
   */
  @Override
  public void write( byte[] b ) throws IOException
  {
    // Sends single writes through the synchronized three-argument write, so SDK counting and
    // locking happen in one place.
    write( b, 0, b.length );
  }

  /**
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  @Override
  public synchronized void write( byte[] b, int off, int len )
      throws IOException
  {
    m_stream.write( b, off, len );
    if ( m_useSdk )
    {
      // Counts the bytes requested (len), not whatever an encryption layer below may emit.
      m_runner.getSdkRecord().addBytesWrite( len );
    }
  }

  /**
   * @see java.io.OutputStream#close()
   */
  @Override
  public void close() throws IOException
  {
    m_stream.close();
  }

}
