package com.sydalia.javaperf.lib.rmi;

/**
 * A CollectorChannelID has a host, port number, and a ChannelID.
 */
public final class CollectorChannelID extends ChannelID
{
  private static final long serialVersionUID = 1;
  /**
   * ChannelManager uses host and port to pick the physical connection. The whole object, including
   * the nested channelID, is sent to the peer.
   */
  private final String host;
  private final int    port;
  private final ChannelID channelID;

  /**
   * Create a CollectorChannelID from specific host, port and ChannelID.
   * <P>
   * @param host       The host name.
   * @param port       The port number.
   * @param channelID  The ChannelID.
   */
  public CollectorChannelID(String host, int port, ChannelID channelID)
  {
    // Nothing is validated, so a null host or any port value is stored as given.
    this.host             = host;
    this.port             = port;
    this.channelID        = channelID;
  }

  /**
   * Get the host name.
   * <P>
   * @return host      The host name.
   */
  public String getHost()
  {
    return host;
  }

  /**
   * Get the port number.
   * <P>
   * @return port      The port number.
   */
  public int getPort()
  {
    return port;
  }

  /**
   * Get the ChannelID.
   * <P>
   * @return channelID  The ChannelID.
   */
  public ChannelID getChannelID()
  {
    return channelID;
  }

  /**
   * Get a string representation.
   * <P>
   * @return The string representation.
   */
  public String toString()
  {
    StringBuffer buffer;

    // With host "alpha", port 8080 and NamedChannelID "x" this gives
    // CollectorChannelID[host=alpha;port=8080;channelID=NamedChannelID[name=x;];].
    buffer = new StringBuffer("CollectorChannelID[");
    buffer.append("host=");
    buffer.append(host);
    buffer.append(";");
    buffer.append("port=");
    buffer.append(port);
    buffer.append(";");
    buffer.append("channelID=");
    buffer.append(channelID);
    buffer.append(";");
    buffer.append("]");
    return buffer.toString();
  }
}
