/*
 * Wraps the reply stream and consumes the HTTP response header lazily, on the first read or header
 * lookup, so callers see only the body. The header is read byte by byte up to the blank line and
 * kept as text. If its status line is not the exact success line that validHeader accepts, the
 * rest of the reply is drained and an exception is thrown instead of any data being returned.
 * After close, every read returns -1 without touching the wrapped stream.
 */
package com.sydalia.infra.communication.core.client;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.shared.util.communication.CommunicationIOException;
import com.sydalia.shared.util.exception.ExceptionHandler;

import java.io.IOException;
import java.io.InputStream;

public class ConnectorInputStream extends java.io.InputStream
	{
  private boolean readDone;
	private InputStream in;
  private String httpHeader;
  private boolean closed = false;

	public ConnectorInputStream(InputStream theInput)
		{
		in = theInput;
    readDone = false;
		}
		
	public void close() throws IOException
		{
		in.close();
    closed = true;
		}
		
			
	public int read() throws java.io.IOException
		{
    if (closed)
      {
      return -1;
      }
    headerCheck();
    return in.read();
		}
			
	public int read(byte[] buffer) throws java.io.IOException
		{
    if (closed)
      {
      return -1;
      }
    headerCheck();
    return in.read(buffer);
		}

	public int read(byte[] buffer, int off,int len) throws java.io.IOException
		{
    if (closed)
      {
      return -1;
      }
    headerCheck();
    return in.read(buffer,off,len);
		}

  /**
   * Looks for "\r\n" + name + ": ", so the status line never matches and names are case-sensitive;
   * returns "" when the header is absent. Copies only letters and digits after the colon and stops
   * at the first other character: "Content-length: 120\r\n" gives "120", and a value "a-b" gives
   * "a".
   */
  String getHeaderField(String name) throws IOException
    {
    headerCheck();

    String find = "\r\n" + name + ": ";

    int pos = httpHeader.indexOf(find);
    if (pos == -1)
      {
      return "";
      }

    pos += find.length();
    String ret = "";

    byte headerBuf[] = httpHeader.getBytes("UTF-8");


    while (true)
      {
      char c=  (char)headerBuf[pos++];

      if (!Character.isLetterOrDigit(c))
        {
        return ret;
        }
      ret += c;
      }

    }

  
  private void headerCheck() throws  IOException
    {
    if (readDone)
      {
      return;
      }
      // Set before parsing, so the header is parsed at most once even when parsing throws.
      readDone = true;
      getHeader();
      validHeader();
    }

  private void getHeader() throws IOException
    {
    String headerEnd = "\r\n\r\n";
    int headerEndLength = headerEnd.length();

    StringBuffer header = new StringBuffer();
    boolean endOfHeader = false;
    // Reading one byte at a time leaves the first body byte unread in the wrapped stream when the
    // loop stops.
    while(!endOfHeader)
      {
      int i = in.read();
      if (i == -1)
        {
        throw new IOException("got end of socket before end of http header, check server log for error. current header is (" + header + ")");
        }
      header.append((char)i);
      if (i >= headerEndLength)
        {
        if (header.indexOf(headerEnd,i - headerEndLength) > -1)
          {
          endOfHeader = true;
          }
        }
      }
    httpHeader = header.toString();
    }

  private void validHeader() throws  IOException
    {
    // Only a reply starting with exactly this HTTP/1.0 200 status line passes; anything else,
    // including an HTTP/1.1 status line, is treated as an error.
    if (!httpHeader.startsWith("HTTP/1.0 200 OK\r\n"))
      {
      String body = getBody();
      String desc = "error in response header from server. header is:\n" + httpHeader + "\n" + "response from server is:\n" + body + "\nend of returned server response\n\n";
      new CommunicationLogger("local").logFine(desc);
      // The full header and body go to the fine log, while the exception message carries only the
      // body as converted by ExceptionHandler.toMsgString.
      body = ExceptionHandler.toMsgString(body);
      desc = "\nresponse from server is:\n" + body + "\nend of returned server response\n\n";
      boolean connectError = false;
      // A status line starting with "HTTP/1.0 502 ERROR" marks the exception as a connect error
      // for callers.
      if (httpHeader.startsWith("HTTP/1.0 502 ERROR"))
        {
        connectError = true;
        }
      CommunicationIOException e = new CommunicationIOException(desc);
      e.setConnectError(connectError);
      if (body.indexOf("Apache Tomcat") != -1)
        {
        e.setApacheError(true);
        }
      
      throw e;
      }
    }

  /**
   * Drains the rest of the reply in reads of up to 64000 bytes and decodes each chunk with the
   * platform default charset. An IOException ends the loop and appends a marker line instead of
   * being propagated.
   */
  private String getBody()
    {
    String body = "";
    int n;
    byte buffer[] = new byte[64000];
    try
      {
      while ((n = in.read(buffer)) != -1)
        {
        body += new String(buffer,0,n);
        }
      }
    catch (IOException e)
      {
      body += "\nerror found in http body";
      }
    return body;

    }

	}
