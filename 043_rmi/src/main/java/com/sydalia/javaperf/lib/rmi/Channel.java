/*
 * Pairs a ChannelID with the logical connection opened for it; the stream getters and close go
 * straight to that connection. Both fields are final, so a channel stays bound to one ID and one
 * connection.
 */
package com.sydalia.javaperf.lib.rmi;

import com.sydalia.javaperf.lib.net.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A channel: a logical connection opened for a ChannelID.
 */
public class Channel
{
  private final ChannelID  channelID;
  private final Connection connection;

  public Channel(ChannelID channelID, Connection connection)
  {
    this.channelID  = channelID;
    this.connection = connection;
  }

  public ChannelID getChannelID()
  {
    return channelID;
  }

  public Connection getConnection()
  {
    return connection;
  }

  public InputStream getInputStream() throws IOException
  {
    return connection.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return connection.getOutputStream();
  }

  public void close() throws IOException
  {
    connection.close();
  }

  public String toString()
  {
    // Only the channel ID appears in the text, not the connection.
    return "Channel[channelID=" + channelID + "]";
  }
}
