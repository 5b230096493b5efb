/*
 * Opens a TCP connection when constructed and sends one HTTP POST over it, then reads the reply
 * from the same socket. ConnectorOutputStream, from getOutputStream, decides when the request
 * header goes out by calling setContentLength and sendHeader, and writes the body after it on the
 * shared buffered output. getInputStream wraps the buffered socket input so that
 * ConnectorInputStream can strip and check the response header. getHeaderField reads through that
 * stream, so it works only after getInputStream.
 */
package com.sydalia.infra.communication.core.client;

import com.sydalia.infra.communication.core.KeepAliveSetter;
import com.sydalia.infra.communication.core.streams.SocketTimeoutSafeInputStream;
import com.sydalia.shared.util.communication.CommunicationConsts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connector
{

// server data
// initials
private Socket socket;
private String host;
private int port;
private String url;
private int contentLength;
// result data
private ConnectorInputStream result = null;
private InputStream fromServer;
private OutputStream toServer;
/**
 * Read timeout in milliseconds, applied to the socket and also passed to the timeout-safe stream.
 */
private int m_timeout;
/**
 * When non-null, the body length is known in advance and the header is sent as soon as the output
 * stream is created.
 */
private Integer m_dataLength;
private Integer m_connectTimeOut;

/**
 * Request text being assembled; sendHeader replaces it with a fresh buffer, so only lines appended
 * from then until it is written reach the server.
 */
private StringBuffer m_header = new StringBuffer();

public Connector(String theHost, int thePort, String theUrl,int timeout, Integer dataLength, Integer connectTimeOut) throws IOException
  {
  host = theHost;
  port = thePort;
  url = theUrl;
  m_timeout = timeout;

  m_connectTimeOut = connectTimeOut;
  // The socket connects here, so a refused or unreachable host makes the constructor throw an
  // IOException.
  socket = createSocket();
  socket.setSoTimeout(timeout);
  KeepAliveSetter.setKeepAlive(socket, CommunicationConsts.PRODUCTCODE_INFRA);
  
  toServer = new BufferedOutputStream(socket.getOutputStream());
  fromServer = new BufferedInputStream(socket.getInputStream());
  m_dataLength = dataLength;
  }

  private Socket createSocket() throws IOException
    {
    Socket mySocket;
    // With a connect timeout, an unconnected socket is created first so that connect can be
    // bounded; otherwise the connecting constructor runs with no explicit limit.
    if (m_connectTimeOut !=null)
      {
      mySocket = new Socket();
      mySocket.connect(new InetSocketAddress(host,port),m_connectTimeOut.intValue());
      }
    else
      {
      mySocket = new Socket(host,port);
      }
    return mySocket;
    }

public InputStream getInputStream(String serviceId) throws IOException
  {

  SocketTimeoutSafeInputStream timeoutSafe = new SocketTimeoutSafeInputStream(
                                                 serviceId,
                                                 fromServer,
                                                 socket,
                                                 m_timeout);
    
  result = new ConnectorInputStream(timeoutSafe);
  return result;
  }

public OutputStream getOutputStream() throws IOException
  {
  return new ConnectorOutputStream(this,toServer,m_dataLength);
  }

void close() throws IOException	
	{
	socket.close();	
	}

void setContentLength(int len)
  {
  contentLength = len;
  }

/**
 * Sends the request line, the fixed headers and the blank line that ends the header as UTF-8, then
 * flushes so the header is on the wire before any body bytes.
 */
void sendHeader() throws IOException	
	{
	m_header = new StringBuffer();
	m_header.append("POST " + url + " HTTP/1.1" + "\r\n");
	
	buildHeader();
	m_header.append("\r\n");

	toServer.write(m_header.toString().getBytes("UTF-8"));
	toServer.flush();	
	}

  private void buildHeader()
    {
    addHeader("User-Agent","PreciseCommunication");
    addHeader("Host",host + ":" + port);
    addHeader("Accept","*/*");
    addHeader("Content-type", "application/x-precise");
    // Uses the value setContentLength last stored; if it was never called, the header says 0.
    addHeader("Content-length", Integer.toString(contentLength));
    }

public void addHeader(String name, String value)
  {
  m_header.append(name + ": " + value + "\r\n");
  }

public String getHeaderField(String name) throws IOException
  {
  return result.getHeaderField(name);
  }
}
