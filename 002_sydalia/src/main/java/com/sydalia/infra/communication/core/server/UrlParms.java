package com.sydalia.infra.communication.core.server;

import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.exception.PssInternalException;

// parses url query string into all it's parts
public class UrlParms
{
  private String  productCode;
  private boolean isHttpRelay = false;
  private String  m_header;

  private String  newHttpHeader;

  /**
   * constructor
   * 
   * @param httpHeader
   *          the header of the http request
   * @throws CommunicationException
   */
  public UrlParms( String httpHeader ) throws CommunicationException
  {
    m_header = httpHeader;
    // Assumes the header contains CRLF. Without one, indexOf returns -1 and substring throws.
    String firstLine = httpHeader.substring( 0, httpHeader.indexOf( "\r\n" ) );

    int startPos = 0;
    int httpPos = firstLine.indexOf( "://" );
    if ( httpPos == -1 )
    {
      startPos = firstLine.indexOf( "/" );
    }
    else
    {
      startPos = firstLine.indexOf( "/", httpPos + 3 );
    }

    // The '?' is looked for from the start of the line, not from startPos.
    int endPos = firstLine.indexOf( "?" );
    if ( endPos == -1 )
    {
      // With no query string, the path ends at the space before the HTTP version, for example "GET
      // /x HTTP/1.1" gives "/x".
      endPos = firstLine.indexOf( " ", startPos );
    }

    String location = firstLine.substring( startPos, endPos );

    if ( location.equals( "/precise/server" ) )
    {
      productCode = null;
    }
    else
    {
      if ( location.startsWith( "/precise/server" ) )
      {
        // the product code follows the server path
        productCode = location.substring( "/precise/server".length() + 1 );
      }
      else
      {
        // relaying to GUI
        String relativeUri = location;
        // The product code is the first path segment, for example "/ab/page" gives "ab". The
        // search starts at 1 to skip the leading slash.
        int productEnd = relativeUri.indexOf( "/", 1 );
        if ( productEnd == -1 )
        {
          productEnd = relativeUri.length();
        }
        productCode = relativeUri.substring( 1, productEnd );

        int port = 0;
        try
        {
          // Used only in the error text. If the port lookup fails, the message shows 0.
          port = new ListenerPortsData().getProductPort( "IN" );
        }
        catch ( PssInternalException e )
        {
          // do nothing
        }

        // check for msg that the user tried to access the infra port
        if ( productCode.trim().length() == 0 )
        {
          throw new CommunicationException(
              "The port you have specified in the IE is the infra listener port (" +
                  port + "). You should specify the tomcat GUI port instead." );
        }
        isHttpRelay = true;
        newHttpHeader = httpHeader;
      }
    }
  }

  /**
   * get value of a http header given key
   * 
   * @param httpHeaderKey
   *          the http header key
   * @return the value of the header key
   */
  public String getHttpHeaderValue( String httpHeaderKey )
  {
    for ( String header : m_header.split( "\r\n" ) )
    {
      // Splits on ": " exactly. Lines whose value itself contains ": " give more than two tokens
      // and never match. Keys are compared case-sensitively.
      String[] tokens = header.split( ": " );
      if ( tokens.length == 2 )
      {
        if ( tokens[ 0 ].equals( httpHeaderKey ) )
        {
          return tokens[ 1 ];
        }
      }
    }
    return null;
  }

  /**
   * get the relay boolean
   * 
   * @return the isHttpRelay boolean
   */
  public boolean isRelay()
  {
    return isHttpRelay;
  }

  /**
   * get the relay header
   * 
   * @return the http header to relay
   */
  public String getRelayHeader()
  {
    return newHttpHeader;
  }

  /**
   * @return the productCode
   */
  public String getProductCode()
  {
    return productCode;
  }

}
