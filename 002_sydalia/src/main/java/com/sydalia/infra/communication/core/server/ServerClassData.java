/*
 * Holds one request's data for a server class and writes its response using a fixed order: header,
 * then a CRLF separator, then the body. getXml reads exactly the announced number of request bytes
 * and parses them into a cached Document, and it must come before getOutputStream. Either putXml
 * or getOutputStream writes the separator; putXml also writes a RETURNED_XML_LEN header and the
 * XML bytes first. Another thread can call getXmlLen, which blocks on m_mutex until the separator
 * is placed and then returns the response XML length, or 0 if only the stream was used.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;

// data used for communication between infrastructure and server class
class ServerClassData implements ServerClassDataInterface
{
  /**
   * Thrown by putXml once the separator is placed, so putXml fails after getOutputStream or on a
   * second call.
   */
  private static final String               ACCESS_ERROR                    = "putXml method must be called before any access to the output stream. it can be called only once.";

  private InputStream                       m_inputStream;
  /**
   * Raw response stream: headers and the separator go here, ahead of the body.
   */
  private OutputStream                      m_responseOutputStream;
  /**
   * Body stream: the XML from putXml, or what the caller writes through getOutputStream.
   */
  private OutputStream                      m_responseWrappedOutputStream;
  private Document                          m_returnedDocument              = null;
  private int                               m_inputXmlLength                = 0;
  /**
   * Stays 0 unless putXml runs, which is what getXmlLen reports for stream-only responses.
   */
  private int                               m_outputXmlLength               = 0;
  private String                            m_messageCode;
  private boolean                           m_gotXml                        = false;
  private boolean                           m_gotStream                     = false;
  /**
   * Set only in releaseMutex under m_mutex; once true, seperator writes nothing more and putXml
   * refuses.
   */
  private boolean                           m_seperatorPlaced;
  private Object                            m_mutex;
  private String                            m_version;

  /**
   * 
   * 
   * @param input
   * @param xmlLen
   * @param resp
   * @param output
   * @param msgCode
   * @param version
   * @throws JDOMException
   * @throws IOException
   */
  public ServerClassData( InputStream input, int xmlLen, OutputStream resp,
      OutputStream output, String msgCode, String version )
      throws JDOMException, IOException
  {
    // Prepares the lock and clears the separator flag before any stream is stored, so a waiter in
    // getXmlLen sees a fresh state.
    createMutex();

    m_inputStream = input;
    m_responseOutputStream = resp;
    m_responseWrappedOutputStream = output;
    m_messageCode = msgCode;
    m_inputXmlLength = xmlLen;
    m_version = version;
  }

  /**
   * @see com.sydalia.shared.util.communication.ServerClassDataInterface#getServiceId()
   */
  public String getServiceId()
  {
    return m_messageCode;
  }

  /**
   * @throws CommunicationException
   * @see com.sydalia.shared.util.communication.ServerClassDataInterface#getOutputStream()
   */
  public OutputStream getOutputStream() throws CommunicationException
  {
    // Setting this before writing the separator makes any later first call to getXml throw.
    m_gotStream = true;
    seperator();
    return m_responseWrappedOutputStream;
  }

  /**
   * @return InputStream
   * @throws CommunicationException
   */
  public InputStream getInputStream() throws CommunicationException
  {
    return m_inputStream;
  }

  /**
   * getXml method
   * 
   * @throws CommunicationException
   * @return Document
   */
  public Document getXml() throws CommunicationException
  {
    // Later calls return the cached result, which stays null when the announced length was 0 or
    // less.
    if ( m_gotXml )
    {
      return m_returnedDocument;
    }

    if ( m_gotStream )
    {
      throw new CommunicationException( "wrong usage of communication package. method getXml must be called before method getOutputStream" );
    }

    m_gotXml = true;
    // No request XML was announced, so nothing is read from the stream.
    if ( m_inputXmlLength <= 0 )
    {
      return null;
    }

    // read in chunks so that memory grows only with the data actually received
    int chunkSize = Math.min( m_inputXmlLength, 8192 );
    ByteArrayOutputStream buffer = new ByteArrayOutputStream( chunkSize );
    byte[] chunk = new byte[chunkSize];
    int gotSoFar = 0;
    int curr;

    while ( gotSoFar < m_inputXmlLength )
    {
      try
      {
        // Never asks for more than the bytes still owed, so data after the XML stays in the
        // stream; e.g. a length of 20000 reads up to 8192, 8192, then 3616.
        curr = m_inputStream.read( chunk, 0, Math.min( chunk.length, m_inputXmlLength - gotSoFar ) );
        gotSoFar += curr;
      }
      catch ( IOException e )
      {
        throw new CommunicationException( "error in reading xml from input stream", e );
      }

      if ( curr == -1 )
      {
        throw new CommunicationException( "got end of data before end of xml. got so far:" +
            gotSoFar + " xml len:" + m_inputXmlLength );
      }
      buffer.write( chunk, 0, curr );
    }

    try
    {
      // Parsing starts only after all announced bytes are buffered; any parser failure is wrapped
      // as a CommunicationException.
      m_returnedDocument = new XmlBuilder( new ByteArrayInputStream( buffer.toByteArray() ) ).getDocument();
    }
    catch ( Exception e )
    {
      throw new CommunicationException( "error in building xml from input stream", e );
    }

    return m_returnedDocument;
  }

  /**
   * putXml method
   * 
   * @param doc
   * @throws CommunicationException
   */
  public void putXml( Document doc ) throws CommunicationException
  {
    byte[] buff;
    if ( doc == null )
    {
      throw new CommunicationException( "wrong usage of communication package. cannot put null document" );
    }

    if ( m_seperatorPlaced )
    {
      throw new CommunicationException( ACCESS_ERROR );
    }

    // turn the document into bytes (to know the length) and write to the response
    try
    {
      XmlPrinter xmlPrinter = new XmlPrinter( doc );
      xmlPrinter.setFormat( Format.getRawFormat() );
      // The length is the UTF-8 byte count of the raw-format text, not its character count:
      // "<a>é</a>" gives 9 bytes for 8 characters.
      buff = xmlPrinter.toString().getBytes( "UTF-8" );
    }
    catch ( IOException e2 )
    {
      throw new CommunicationException( "error while creating buffer from xml", e2 );
    }
    m_outputXmlLength = buff.length;

    try
    {
      // The header must be written before seperator(), because everything after the CRLF counts as
      // body.
      HeadersHandler.addHeader( m_responseOutputStream, "RETURNED_XML_LEN", Integer.toString( m_outputXmlLength ) );
    }
    catch ( IOException e1 )
    {
      throw new CommunicationException( "error while writing xml length header", e1 );
    }

    // Places the separator and wakes any getXmlLen waiter, which then reads the length just
    // stored.
    seperator();

    try
    {
      m_responseWrappedOutputStream.write( buff );
    }
    catch ( IOException e2 )
    {
      throw new CommunicationException( "error while writing xml buffer", e2 );
    }
  }

  /**
   * waits for seperator to be placed and then returns the xml len
   * 
   * @param timeout
   * @return int
   * @throws CommunicationException
   */
  int getXmlLen( int timeout ) throws CommunicationException
  {
    // Blocks for at most one wait of the given timeout and throws a timeout exception if the
    // separator is still missing.
    waitForMutex( timeout );
    return m_outputXmlLength;
  }

  /**
   * seperator method. if separator not placed, places in out stream
   * 
   * @throws CommunicationException
   */
  private void seperator() throws CommunicationException
  {
    if ( !m_seperatorPlaced )
    {
      // The flag is set and waiters are woken before the CRLF is written, so a failed write still
      // leaves the separator marked as placed.
      releaseMutex();
      try
      {
        // "\r\n".length() is 2, which matches its 2 UTF-8 bytes.
        m_responseOutputStream.write( "\r\n".getBytes( "UTF-8" ), 0, "\r\n".length() );
        m_responseOutputStream.flush();
      }
      catch ( IOException e )
      {
        throw new CommunicationException( "error while writing separator", e );
      }
    }
  }

  /**
   * create mutex to handle xml length at the end of the data
   */
  private void createMutex()
  {
    m_mutex = new Object();
    m_seperatorPlaced = false;
  }

  /**
   * wait until the seperator has been placed and then getting the xml len
   * 
   * @param timeout
   * @throws CommunicationException
   */
  private void waitForMutex( int timeout ) throws CommunicationException
  {
    try
    {
      synchronized ( m_mutex )
      {
        while ( !m_seperatorPlaced )
        {
          // A timeout of 0 makes Object.wait block until notified.
          m_mutex.wait( timeout );
          // Any wake-up without the flag set, whether spurious or timed out, is reported as a
          // timeout rather than waited on again.
          if ( !m_seperatorPlaced )
          {
            CommunicationException e = new CommunicationException( "timeout of " + timeout +
                " expired" );
            e.setIsTimeout();
            throw e;
          }
        }
      }
    }
    catch ( InterruptedException e )
    {
      throw new CommunicationException( "error in waiting for mutex", e );
    }
  }

  /**
   * seperator has been placed, release mutex get length
   */
  void releaseMutex()
  {
    synchronized ( m_mutex )
    {
      m_seperatorPlaced = true;
      // notifyAll releases every thread blocked in getXmlLen, not just one.
      m_mutex.notifyAll();
    }
  }

  /**
   * @see com.sydalia.shared.util.communication.ServerClassDataInterface#getVersion()
   */
  public String getVersion()
  {
    return m_version;
  }

  @Override
  public String toString()
  {
    return m_messageCode;
  }
}
