package com.sydalia.javaperf.lib.rmi;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The NamedChannelManager manages ChannelHandlerFactory objects with String
 * names.
 * <P>
 */
public class NamedChannelManager implements ChannelHandlerFactory
{
  /**
   * Package-private. Each ChannelManager creates one and exposes it through
   * getNamedChannelManager.
   */
  NamedChannelManager()
  {
  }

  //-------------------
  // ChannelHandlerFactory
  //-------------------

  /**
   * Create an appropriate ChannelHandler.
   * <P>
   * @param channelID     The ChannelID.
   * @param channel       The channel.
   * @exception IOException            An I/O error occurred.
   */
  public ChannelHandler createChannelHandler(ChannelID channelID, Channel channel) throws IOException
  {
    NamedChannelID      namedChannelID;

    namedChannelID = null;
    // Only NamedChannelID is accepted. Every other type is rejected.
    if (channelID instanceof NamedChannelID) {
      namedChannelID = (NamedChannelID)channelID;
    }
    if (namedChannelID == null) {
      throw new UnsupportedChannelIDException();
    }
    ChannelHandlerFactory channelHandlerFactory;

    // An unknown name is rejected. The named factory receives the full NamedChannelID and channel.
    channelHandlerFactory = (ChannelHandlerFactory)channelHandlerFactoryByName.get(namedChannelID.getName());
    if (channelHandlerFactory == null) {
      throw new UnsupportedChannelIDException();
    }
    ChannelHandler channelHandler;

    channelHandler = channelHandlerFactory.createChannelHandler(channelID, channel);
    if (channelHandler == null) {
      throw new UnsupportedChannelIDException();
    }
    return channelHandler;
  }

  /**
   * Register the specified ChannelHandlerFactory for the specified NamedChannelID.
   * <P>
   * @param name                    The name of the ChannelID.
   * @param channelHandlerFactory   The channelHandlerFactory.
   */
  public void registerChannelHandlerFactory(String name, ChannelHandlerFactory channelHandlerFactory)
  {
    synchronized (channelHandlerFactoryByName) {
      // Replaces any factory already registered under this name. A null factory is rejected at
      // lookup, the same as an unregistered name.
      channelHandlerFactoryByName.put(name, channelHandlerFactory);
    }
  }

  /**
   * Unregister the ChannelHandlerFactory for the specified NamedChannelID.
   * <P>
   * @param name                    The name of the ChannelID.
   */
  public void unregisterChannelHandlerFactory(String name)
  {
    synchronized (channelHandlerFactoryByName) {
      channelHandlerFactoryByName.remove(name);
    }
  }

  // State Data
  private final Map channelHandlerFactoryByName = new HashMap();
}
