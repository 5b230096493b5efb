/*
 * Keeps one read within a single overall time limit across repeated interruptions. Each read sets
 * the socket timeout to the time still left and calls the wrapped stream. An
 * InterruptedIOException (which includes SocketTimeoutException) makes it retry with the shortened
 * limit, until the full timeout has elapsed and the exception is rethrown with the timeout and
 * service id added.
 */
package com.sydalia.infra.communication.core.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * simple wrapper that retries interrupted reads with the remaining part of
 * the timeout till the timeout expires, then throws exception
 */
public class SocketTimeoutSafeInputStream extends InputStream
{
  private InputStream m_input;
  /**
   * Limit in milliseconds for a whole read call, shared across its retries.
   */
  private int         m_timeout;
  private Socket      m_socket;
  private String      m_serviceId;

  /**
   * Constructor for SocketTimeoutSafeInputStream.
   * 
   * @param serviceId
   * @param input
   * @param socket
   * @param timeout
   */
  public SocketTimeoutSafeInputStream( String serviceId, InputStream input,
      Socket socket, int timeout )
  {
    m_input = input;
    m_timeout = timeout;
    m_socket = socket;
    m_serviceId = serviceId;
  }

  /**
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException
  {
    // The clock starts per call, so each read gets the full timeout.
    long startTime = System.currentTimeMillis();
    int remainingTimeout = m_timeout;
    while ( true )
    {
      try
      {
        // The socket timeout must be reset before every attempt because a retry uses a smaller
        // value.
        m_socket.setSoTimeout( remainingTimeout );
        return m_input.read();
      }
      catch ( InterruptedIOException e )
      {
        remainingTimeout = handleTimeout( startTime, e );
      }
    }
  }

  @Override
  public int read( byte[] b ) throws IOException
  {
    return read( b, 0, b.length );
  }

  @Override
  public int read( byte[] b, int off, int len ) throws IOException
  {
    long startTime = System.currentTimeMillis();
    int remainingTimeout = m_timeout;
    while ( true )
    {
      try
      {
        m_socket.setSoTimeout( remainingTimeout );
        return m_input.read( b, off, len );
      }
      catch ( InterruptedIOException e )
      {
        remainingTimeout = handleTimeout( startTime, e );
      }
    }
  }

  /**
   * With a 5000 ms timeout and an interruption after 2000 ms, the retry gets 3000 ms; at 5000 ms
   * or later it throws. A timeout of 0 throws on the first interruption, because any elapsed time
   * counts as expired.
   */
  private int handleTimeout( long startTime, InterruptedIOException e )
      throws InterruptedIOException
  {
    long now = System.currentTimeMillis();
    long passed = now - startTime;
    if ( passed >= m_timeout )
    {
      throw new InterruptedIOException( e.getMessage() + " (timeout was " +
          m_timeout + ") for service " + m_serviceId );
    }
    return m_timeout - ( int ) passed;
  }

  @Override
  public void close() throws IOException
  {
    m_input.close();
  }
}
