/*
 * Reads a connection's incoming bytes through a stack of layers: a 64000-byte buffer, then
 * optional decryption keyed by the message code. setExceptionHandler and setTrace each wrap the
 * current stream again, so a layer added later sees the bytes produced by the ones added before
 * it. Each read can add the bytes read to the runner's SDK record, and every failure is logged at
 * fine level and rethrown as an IOException.
 */
package com.sydalia.infra.communication.core.streams;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.server.MessageRunnerWorker;
import com.sydalia.infra.communication.core.server.QueryStringParms;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.shared.util.communication.CommunicationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * wraps the server socket input stream for reading with encryption and trace
 * option
 */
public class CommunicationInputStream extends InputStream
{
  private InputStream        m_stream;
  /**
   * Null when built from the second constructor; only used when m_useSdk is true.
   */
  private MessageRunnerWorker m_runner;
  /**
   * Fixed at construction; when true, every successful read adds its byte count to the runner's
   * SDK record.
   */
  private boolean             m_useSdk;

  /**
   * Constructor for CommunicationInputStream
   * 
   * @param socket
   * @param parms
   * @param runner
   * @throws CommunicationException
   */
  public CommunicationInputStream( InputStream socket, QueryStringParms parms,
      MessageRunnerWorker runner ) throws CommunicationException
  {
    this.m_stream = socket;
    this.m_runner = runner;
    // Calls the runner right away, so this constructor needs a non-null runner.
    this.m_useSdk = m_runner.getSdkHandler().use();

    // Buffering sits below decryption, so the decryptor pulls from the buffer rather than the
    // socket.
    m_stream = new BufferedInputStream( m_stream, 64000 );

    // change to decryption stream
    if ( parms.isEncryptionOn() )
    {
      // Decryption keyed by the message code becomes the outermost layer until a setter wraps it
      // again.
      m_stream = CryptStreamFactory.getInstance().produceInputStream( m_stream,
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
  public CommunicationInputStream( InputStream socket, String msgCode,
      boolean installModeKey, boolean encrypt, String cryptPath )
      throws CommunicationException
  {
    this.m_stream = socket;
    this.m_runner = null;
    this.m_useSdk = false;

    m_stream = new BufferedInputStream( m_stream, 64000 );

    // change to decryption stream
    if ( encrypt )
    {
      m_stream = CryptStreamFactory.getInstance( cryptPath, installModeKey ).produceInputStream( m_stream,
          msgCode );
    }
  }

  /**
   * @param msg
   */
  public void setExceptionHandler( String msg )
  {
    // Adds trailer checking on top of the current layers; calling it before setTrace means the
    // trace records what this layer passes up.
    this.m_stream = new ExceptionHandlingInputStream( this.m_stream, msg );
  }

  /**
   * @param traceFile
   * @param traceHeader
   */
  public void setTrace( OutputStream traceFile, String traceHeader )
  {
    // change to tracing stream
    this.m_stream = new TraceInputStream( this.m_stream, traceFile, traceHeader );
  }

  /**
   * @see java.io.InputStream#read()
   * @throws IOException
   */
  @Override
  public int read() throws IOException
  {
    try
    {
      int b = m_stream.read();
      // End of stream (-1) is not counted.
      if ( m_useSdk && b != -1 )
      {
        m_runner.getSdkRecord().addBytesRead( 1 );
      }
      return b;
    }
    catch ( Exception e )
    {
      // Runtime failures from the layers below are caught here too, logged, and turned into
      // IOException.
      new CommunicationLogger( new ProductCodeInfrastructure().getCode() ).logFine( "Communication error occurred.", e );

      if ( e instanceof IOException )
      {
        throw ( IOException ) e;
      }
      // Only the message of a non-IO exception is kept; its cause is not attached.
      throw new IOException( e.getMessage() );
    }
  }

  /**
   * @see java.io.InputStream#read(byte[])
   * @throws IOException
   */
  @Override
  public int read( byte[] b ) throws IOException
  {
    try
    {
      // Counting and logging happen in the three-argument read; an error from that call is logged
      // there and again here.
      return read( b, 0, b.length );
    }
    catch ( Exception e )
    {
      new CommunicationLogger( new ProductCodeInfrastructure().getCode() ).logFine( "Communication error occurred.", e );

      if ( e instanceof IOException )
      {
        throw ( IOException ) e;
      }
      throw new IOException( e.getMessage() );
    }
  }

  /**
   * @see java.io.InputStream#read(byte[], int, int)
   * @throws IOException
   */
  @Override
  public int read( byte[] b, int off, int len ) throws IOException
  {
    try
    {
      int bytesRead = m_stream.read( b, off, len );
      if ( m_useSdk && bytesRead != -1 )
      {
        // A read of 0 bytes adds 0.
        m_runner.getSdkRecord().addBytesRead( bytesRead );
      }
      return bytesRead;
    }
    catch ( Exception e )
    {
      new CommunicationLogger( new ProductCodeInfrastructure().getCode() ).logFine( "Communication error occurred.", e );

      if ( e instanceof IOException )
      {
        throw ( IOException ) e;
      }
      throw new IOException( e.getMessage() );
    }
  }

  /**
   * @see java.io.InputStream#close()
   * @throws IOException
   */
  @Override
  public void close() throws IOException
  {
    // Closes the outermost layer, which closes the layers beneath it if they close their inner
    // streams in turn.
    this.m_stream.close();
  }
}
