/*
 * Adapts a Socket to a connection: both stream getters return the socket's own streams, and
 * closing the connection closes the socket, which ends both directions.
 */
package com.sydalia.javaperf.lib.net.socket;

import com.sydalia.javaperf.lib.net.AbstractConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection over a socket.
 */
public class SocketConnection extends AbstractConnection
{
  private final Socket socket;

  public SocketConnection(Socket socket)
  {
    this.socket = socket;
  }

  public InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  public void close() throws IOException
  {
    socket.close();
  }
}
