package com.sydalia.javaperf.lib.rmi;

import com.sydalia.javaperf.lib.net.Connection;
import com.sydalia.javaperf.lib.net.socket.SocketConnection;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The ChannelManager manages multiplexed rmi channels over
 * physical connections.
 * <P>
 */
public class ChannelManager
{
  // Managed Objects
  private final NamedChannelManager namedChannelManager = new NamedChannelManager();

  // State Data
  private ChannelConnection         channelConnection;
  private final Map                 channelConnectionByHostAndPort = new HashMap();
  private final Map                 channelHandlerFactoryByChannelIDType = new HashMap();

  //------
  // Init
  //------

  private static ChannelManager instance = new ChannelManager();

  /**
   * Get the single instance of this class.
   * <P>
   */
  public static ChannelManager getInstance()
  {
    return instance;
  }

  /**
   * Constructor.
   */
  public ChannelManager()
  {
    // By default, include named channel handler.
    channelHandlerFactoryByChannelIDType.put(NamedChannelID.class, namedChannelManager);
  }

  //--------------
  // Outbound RMI
  //--------------

  /**
   * Connect to the server side of a channel.
   * <P>
   * @param channelID    Server side channel.
   * @exception IOException            An I/O error occurred.
   * @exception UnsupportedChannelIDException
   *                                   The type of ChannelID is not supported
   *                                   by this ChannelManager.
   */
  public Channel connect(ChannelID channelID) throws IOException
  {
    return connect(channelID, -1);
  }

  /**
   * Connect to the server side of a channel.
   * <P>
   * @param channelID    Server side channel.
   * @param timeout      Timeout after a number of milliseconds or -1 for
   *                     no timeout.
   * @exception IOException            An I/O error occurred.
   * @exception UnsupportedChannelIDException
   *                                   The type of ChannelID is not supported
   *                                   by this ChannelManager.
   */
  public Channel connect(ChannelID channelID, int timeout) throws IOException
  {
    // Only CollectorChannelID is routed to a physical connection. Every other ChannelID type, and
    // null, is rejected here.
    if (channelID instanceof CollectorChannelID) {
      CollectorChannelID channelID0;

      channelID0 = (CollectorChannelID)channelID;
      return connect(channelID0, timeout);
    }
    throw new UnsupportedChannelIDException();
  }

  private Channel connect(CollectorChannelID channelID, int timeout) throws IOException
  {
    String            host;
    int               port;

    host = channelID.getHost();
    port = channelID.getPort();

    // Try twice
    for(int i = 0; i < 2; i++) {
      // Any Throwable from opening or connecting drops the cached connection, so the second pass
      // opens a fresh socket. After two failures the cause is discarded and only a generic
      // IOException is thrown.
      try {
        ChannelConnection channelConnection;

        channelConnection = getChannelConnection(host, port, timeout);
        return channelConnection.connect(channelID);
      }
      catch(Throwable cause) {
        synchronized (channelConnectionByHostAndPort) {
          // This key must be built exactly as in getChannelConnection, e.g. port 1099 and host
          // "srv" give "1099:srv", or the stale entry stays cached.
          channelConnectionByHostAndPort.remove(new StringBuffer().append(port).append(":").append(host).toString());
        }
      }
    }
    throw new IOException("Connection refused.");
  }

  private ChannelConnection getChannelConnection(String host, int port, int timeout) throws IOException
  {
    String              key;

    key = new StringBuffer().append(port).append(":").append(host).toString();
    // The first lookup is done without the lock. It is repeated under the lock so that two threads
    // that both miss open only one socket per host and port.
    ChannelConnection channelConnection = (ChannelConnection)channelConnectionByHostAndPort.get(key);
    if (channelConnection == null) {
      synchronized (channelConnectionByHostAndPort) {
        channelConnection = (ChannelConnection)channelConnectionByHostAndPort.get(key);
        if (channelConnection == null) {
          Socket              socket = null;

          // -1 means no timeout. Any other value is passed to Socket.connect, where 0 also waits
          // indefinitely.
          if (timeout != -1) {
            SocketAddress socketAddress;

            socketAddress = new InetSocketAddress(host, port);
            socket = new Socket();
            socket.connect(socketAddress, timeout);
          }
          else {
            socket = new Socket(InetAddress.getByName(host), port);
          }

          OutputStream out = socket.getOutputStream();
          // The fixed greeting is written and flushed before ChannelConnection takes over the
          // socket, so it precedes all channel traffic.
          out.write("RMI         ".getBytes());
          out.flush();

          channelConnection = new ChannelConnection(this, new SocketConnection(socket));
          channelConnection.start();
          // The entry is cached only after start returns, so a failed start leaves nothing in the
          // map.
          channelConnectionByHostAndPort.put(key, channelConnection);
        }
      }
    }
    return channelConnection;
  }

  //----------------
  // NamedChannelID
  //----------------

  /**
   * Get the NamedChannelManager.
   * <P>
   */
  public NamedChannelManager getNamedChannelManager()
  {
    return namedChannelManager;
  }

  //-----------
  // Connector
  //-----------

  /**
   * Start a channel connection.
   * <P>
   * @param connection The connection.
   * @exception IOException            An I/O error occurred.
   */
  public void start(Connection connection) throws IOException
  {
    // Only one open inbound connection is allowed per manager. A closed one may be replaced.
    ChannelConnection aChannelConnection = channelConnection;
    if (aChannelConnection != null) {
      if (aChannelConnection.isClosed() == false) {
        throw new IOException("Connection already established.");
      }
    }
    aChannelConnection = new ChannelConnection(this, connection);
    aChannelConnection.start();
    channelConnection = aChannelConnection;
  }

  //---------------
  // Inbound RMI
  //---------------

  /**
   * Invoked by ChannelConnection when it creates a new channel.
   * <P>
   * Attempts to find an approriate ChannelHandler and
   * executes it in the calling thread.
   * <P>
   * @param channelID        The channelID.
   * @param channel          The channel.
   * @exception IOException  An I/O error occurred.
   */
  void processChannel(ChannelID channelID, Channel channel) throws IOException
  {
    ChannelHandlerFactory channelHandlerFactory;

    synchronized (channelHandlerFactoryByChannelIDType) {
      // The lookup uses the exact class, so a subclass of a registered ChannelID type finds no
      // factory.
      channelHandlerFactory = (ChannelHandlerFactory)channelHandlerFactoryByChannelIDType.get(channelID.getClass());
    }
    // A missing factory and a factory that declines by returning null are both reported as
    // UnsupportedChannelIDException.
    if (channelHandlerFactory == null) {
      throw new UnsupportedChannelIDException();
    }
    ChannelHandler channelHandler;

    channelHandler = channelHandlerFactory.createChannelHandler(channelID, channel);
    if (channelHandler == null) {
      throw new UnsupportedChannelIDException();
    }
    channelHandler.processChannel(channel);
  }

  /**
   * Register a ChannelHandlerFactory for a specific type of ChannelID.
   * <P>
   * The type of ChannelID is specified as a Class. It must exactly match the type.
   * <P>
   * If this method is called more than once for the same type, the most
   * recent ChannelHandlerFactory replaces any that may have been previously
   * registered.
   * <P>
   * Registering a ChannelHandlerFactory for NamedChannelID replaces the
   * NamedChannelManager.
   * <P>
   * @param type                    The type of ChannelID.
   * @param channelHandlerFactory   The ChannelHandlerFactory.
   */
  public void registerChannelHandlerFactory(Class type, ChannelHandlerFactory channelHandlerFactory) throws RMIException
  {
    synchronized (channelHandlerFactoryByChannelIDType) {
      channelHandlerFactoryByChannelIDType.put(type, channelHandlerFactory);
    }
  }

  //-------------
  // Convenience
  //-------------

  /**
   * Wait for the connection to be closed.
   * <P>
   * This method is most useful in the case of a client Java application
   * that must wait for other threads to finish processing.  Without this method,
   * the Java Virtual Machine can terminate on exit of the main method, rather than
   * waiting for other threads to exit.
   * <P>
   * This method does nothing in case there has been no call to start.
   *
   * @exception IOException              An I/O error occurred.
   */
  public void waitUntilClosed() throws IOException
  {
    ChannelConnection aChannelConnection;

    // The field is read once so the null check and the call use the same connection.
    aChannelConnection = channelConnection;
    if (aChannelConnection == null) {
      return;
    }
    aChannelConnection.waitUntilClosed();
  }

  //---------
  // Adaptor
  //---------

  /**
   * Create a channel and tie it to the specified channel.
   * <P>
   * This method is used in cases where a callback resuest is received
   * from a server and the server side also wants to establish a callback
   * channel on the client side. This method allows data to be piped back to
   * the server.
   * <P>
   * @param channelID   The ChannelID.
   * @param channel     The channel.
   * @exception IOException            An I/O error occurred.
   */
  public Channel tie(ChannelID channelID, Channel channel) throws IOException
  {
    if (channelID instanceof CollectorChannelID) {
      CollectorChannelID channelID0;

      channelID0 = (CollectorChannelID)channelID;
      // CollectorChannelID opens a new outbound channel with no timeout.
      Channel nchannel = connect(channelID0);
      nchannel.getConnection().tie(channel.getConnection());
      return nchannel;
    }
    try {
      // Other ChannelID types go over the connection set up by start, so start must have run
      // first.
      Channel nchannel = channelConnection.connect(channelID);
      nchannel.getConnection().tie(channel.getConnection());
      return nchannel;
    }
    catch(IOException cause) {
      // The exception is logged and rethrown unchanged.
      Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "cause", cause, channelID);
      throw cause;
    }
  }
}
