package com.sydalia.javaperf.lib.rmi;

import com.sydalia.javaperf.lib.event.SerializedEventTransport;
import com.sydalia.javaperf.lib.io.ProtectedInputStream;
import com.sydalia.javaperf.lib.io.ProtectedOutputStream;
import com.sydalia.javaperf.lib.net.AbstractConnectionHandler;
import com.sydalia.javaperf.lib.net.Connection;
import com.sydalia.javaperf.lib.net.multiplex.MultiplexEndPoint;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * A ChannelConnection manages a channel end point.  It handles
 * inbound requests for new channels by passing them to the ChannelManager
 * in a separate thread.
 * <P>
 * The ChannelID of a new outbound channel is sent over the
 * stream to the recipient on the other side of the connection.
 * <P>
 * @see com.sydalia.javaperf.lib.net.multiplex.MultiplexEndPoint
 */
class ChannelConnection extends AbstractConnectionHandler
{
  private final ChannelManager channelManager;
  private final Connection connection;
  private final InputStream in;
  private final OutputStream out;
  private MultiplexEndPoint endPoint;

  /**
   * Create a ChannelConnection.
   * <P>
   * @param channelManager       The ChannelManager.
   * @param connection           The connection.
   */
  ChannelConnection(ChannelManager channelManager, Connection connection) throws IOException
  {
    this.channelManager       = channelManager;
    this.connection           = connection;
    this.in                   = connection.getInputStream();
    this.out                  = connection.getOutputStream();
  }

  /**
   * Start the connection handler.
   */
  void start() throws IOException
  {
    endPoint = new MultiplexEndPoint(connection);
    endPoint.startConnectionHandler(this);
  }

  /**
   * Process a connection that was accepted by the endPoint.
   * <P>
   * @param connection            The connection.
   */
  public void processConnection(Connection connection) throws IOException
  {
    ConnectionThread connectionThread = new ConnectionThread(connection);
    connectionThread.start();
  }

  /**
   * Connect to the specified channelID on the other side of the connection.
   */
  public Channel connect(ChannelID channelID) throws IOException
  {
    Connection              connection = endPoint.connect();
    ObjectOutputStream      out;

    out = new ObjectOutputStream(
      new ProtectedOutputStream(connection.getOutputStream()));
    out.writeObject(channelID);
    out.close();
    return new Channel(channelID, connection);
  }

  /**
   * Tie to the specified channel on the other side of the connection.
   */
  public Channel tie(ChannelID channelID, Channel channel) throws IOException
  {
    Connection              connection = endPoint.connect();
    ObjectOutputStream      out;

    out = new ObjectOutputStream(
      new ProtectedOutputStream(connection.getOutputStream()));
    out.writeObject(channelID);
    out.close();
    connection.tie(channel.getConnection());
    return new Channel(channelID, connection);
  }

  /**
   * Wait Until the Channel is Closed
   * <P>
   * @exception  IOException    If the wait is interrupted.
   */
  public void waitUntilClosed() throws IOException
  {
    try {
      endPoint.waitUntilClosed();
    }
    catch(InterruptedException cause) {
      throw new InterruptedIOException();
    }
  }

  /**
   * Returns true if the Connection is closed.
   * <P>
   * In other words, returns true if an attempt by the client to read or write
   * to the connection will result in an IOException.
   *
   * @return False if the Connection is still usable by the client.
   */
  public boolean isClosed()
  {
    return endPoint.isClosed();
  }


  /**
   * Channel Dispatcher Connection Thread.
   * <P>
   * Each incoming connection needs to be serviced by an independent thread.
   */
  private class ConnectionThread extends Thread
  {
    private final Connection connection;      // The incoming connection

    ConnectionThread(Connection connection)
    {
      setDaemon(true);
      this.connection = connection;
    }

    public void run()
    {
      try {
        ObjectInputStream   in;
        ChannelID           channelID;

        // Wait for ChannelID
        in = SerializedEventTransport.createObjectInputStream(
          new ProtectedInputStream(connection.getInputStream()));
        channelID = null;
        try {
          channelID = (ChannelID)in.readObject();
        }
        catch(ClassNotFoundException unexpected) {
          throw new RMIException(unexpected);
        }
        in.close();
        trace.log(TraceLevel.DEBUG, this, "data", new Object[] {"channelID", channelID});
        Channel channel;

        channel = new Channel(channelID, connection);
        channelManager.processChannel(channelID, channel);
      }
      catch(Throwable unexpected) {
        trace.log(TraceLevel.ERROR, this, "unexpected", unexpected);
      }
    }
  }

  //-------------
  // Diagnostics
  //-------------

  private static final Trace trace = Trace.getInstance(ChannelConnection.class);
}
