/*
 * Parses a stream of rowset XML and feeds it to a RetrieverRowsetsStreamInterface. The stream
 * comes either from a pipe that the handler creates, whose writing end getOutputStream returns, or
 * from a stream given by the caller. startParse runs the parse. The SAX callbacks set flags and
 * buffers that record whether the parser is inside a row, a column or an error field. Each row's
 * column values are gathered into one map and handed over when the row ends. Rowsets are announced
 * when they start, and error blocks are reported when they close.
 */
package com.sydalia.shared.retriever;

import com.sydalia.shared.util.communication.CommunicationPipedInputStream;
import com.sydalia.shared.util.communication.CommunicationPipedOutputStream;
import com.sydalia.shared.util.xml.EmptySaxErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX Handler that parses a stream of rowsets and passes each rowset,
 * row and error block to a RetrieverRowsetsStreamInterface.
 * 
 */
public class RetrieverRowsetsStreamHandler extends DefaultHandler
{
  private RetrieverRowsetsStreamInterface m_streamImpl;
  private OutputStream m_os = null;
  private InputStream m_is = null;
  /**
   * One map is reused for every row and cleared right after setNextRow returns, so a receiver that
   * keeps row data must copy it.
   */
  private HashMap<String,String> m_rowValuesMap = null;
  /**
   * -1 means "not inside a row"; while it is 0 or more, startElement treats every start tag as a
   * column name.
   */
  private int m_rowNum = -1;
  private boolean m_isFilled;
  /**
   * Non-null only between a column's start and end tags; characters and endElement check it first,
   * so column text takes priority over error text.
   */
  private String m_currColumn = null;
  private StringBuffer m_currColumnValue = new StringBuffer();
  private boolean m_isErrorCode = false;
  private boolean m_isErrorDesc = false;
  private boolean m_isExternalErrorCode = false;
  private boolean m_isExternalErrorDesc = false;

  protected int m_externalErrorCode = 0;
  protected StringBuffer m_externalErrorDesc = new StringBuffer();
  protected int m_errorCode = 0;
  protected StringBuffer m_errorDesc = new StringBuffer();
  protected Throwable m_exception = null;

  /**
   * The output stream is connected to m_is, so data written to getOutputStream is what startParse
   * reads.
   */
  public RetrieverRowsetsStreamHandler(RetrieverRowsetsStreamInterface streamImpl) throws IOException
  {
    m_streamImpl = streamImpl;
    m_rowValuesMap = new HashMap<String,String>();
    m_is = new CommunicationPipedInputStream();
    m_os = new CommunicationPipedOutputStream((CommunicationPipedInputStream) m_is);
  }

  /**
   * Here m_os stays null, so getOutputStream returns null for handlers built this way.
   */
  public RetrieverRowsetsStreamHandler(RetrieverRowsetsStreamInterface streamImpl, InputStream inputStream)
      throws IOException
  {
    m_streamImpl = streamImpl;
    m_rowValuesMap = new HashMap<String,String>();
    m_is = inputStream;
  }

  /**
   * Use this method to begin the parsing
   * 
   * @exception SAXException
   *              If any parse error occurs.
   * @exception IOException
   *              If any IO errors occur.
   */
  public void startParse() throws SAXException, IOException
  {
    SAXParser parser = new SAXParser();
    // Do not resolve external entities or DTDs
    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    parser.setErrorHandler(new EmptySaxErrorHandler());
    parser.setContentHandler(this);
    // SAX parsing is synchronous: every callback below runs on the calling thread before parse
    // returns.
    parser.parse(new InputSource(m_is));
  }

  /**
   * Holds the Throwable from setNextRow only, because the SAXException thrown for it carries just
   * the message; rowset and error-block failures are wrapped instead.
   */
  public Throwable getHandlerException()
  {
    return m_exception;
  }

  /**
   * A SAX parser may split text over several calls, so column and description text is appended
   * rather than assigned.
   */
  public void characters(char ch[], int start, int length) throws SAXException
  {
    if (m_currColumn != null)
    {
      m_currColumnValue.append(ch, start, length);
    }
    else if (m_isExternalErrorDesc)
    {
      m_externalErrorDesc.append(ch, start, length);
    }
    else if (m_isErrorDesc)
    {
      m_errorDesc.append(ch, start, length);
    }
    else if (m_isErrorCode)
    {
      // Only the first chunk is parsed, because the flag is cleared here; non-numeric text makes
      // parseInt throw NumberFormatException.
      m_errorCode = Integer.parseInt(new String(ch, start, length));
      m_isErrorCode = false;
    }
    else if (m_isExternalErrorCode)
    {
      m_externalErrorCode = Integer.parseInt(new String(ch, start, length));
      m_isExternalErrorCode = false;
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // Columns are leaf elements, so any end tag seen while a column is open closes that column.
    if (m_currColumn != null)
    {
      m_rowValuesMap.put(m_currColumn, m_currColumnValue.toString());
      m_currColumnValue = new StringBuffer();
      m_currColumn = null;
    }
    else if (qName.equals("row"))
    {
      try {
        // For example, <row rownum="3" id="true"><NAME>x</NAME></row> delivers the map {NAME=x}
        // with row number 3 and filled = true.
        m_streamImpl.setNextRow(m_rowValuesMap, m_rowNum, m_isFilled);
      } catch(Throwable exp) {
        m_exception = exp;
        throw new SAXException(exp.getMessage());
      }
      m_rowValuesMap.clear();
      m_rowNum = -1;
    }
    else if (qName.equals("description"))
    {
      m_isErrorDesc = false;
    }
    else if (qName.equals("external-description"))
    {
      m_isExternalErrorDesc = false;
    }
    else if (qName.equals("error"))
    {
      try
      {
	m_streamImpl.setErrorBlock(m_errorCode, m_errorDesc.toString(), m_externalErrorCode, m_externalErrorDesc
	    .toString());
	// The description buffers are replaced after delivery, but the numeric codes keep their values
	// until a later code element sets them.
	m_errorDesc = new StringBuffer();
	m_externalErrorDesc = new StringBuffer();
      }
      catch (Exception exp)
      {
	throw new SAXException(exp);
      }
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
  {
    if (m_rowNum >= 0)
    {
      m_currColumn = qName;
      // The column is entered as "" first, so an empty element still shows up in the map as an
      // empty string.
      m_rowValuesMap.put(m_currColumn, "");
    }
    else if (qName.equals("row"))
    {
      // A missing rownum makes Integer.valueOf throw NumberFormatException; Boolean.valueOf gives
      // true only for "true" in any case, so a missing id gives false.
      m_rowNum = Integer.valueOf(attributes.getValue("rownum")).intValue();
      m_isFilled = Boolean.valueOf(attributes.getValue("id")).booleanValue();
    }
    else if (qName.equals("rowset"))
    {
      try
      {
	m_streamImpl.setNextRowset(attributes.getValue("id"));
      }
      catch (Exception exp)
      {
	throw new SAXException(exp);
      }
    }
    else if (qName.equals("code"))
    {
      m_isErrorCode = true;
    }
    else if (qName.equals("description"))
    {
      m_isErrorDesc = true;
    }
    else if (qName.equals("external-code"))
    {
      m_isExternalErrorCode = true;
    }
    else if (qName.equals("external-description"))
    {
      m_isExternalErrorDesc = true;
    }
  }

  public OutputStream getOutputStream()
  {
    return m_os;
  }
}
