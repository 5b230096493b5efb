package com.sydalia.javaperf.lib.rmi;

import java.io.IOException;

/**
 * The interface to code that is responsible for examining the ChannelID and
 * creating an approriate ChannelHandler.
 */
public interface ChannelHandlerFactory
{
  /**
   * Create an appropriate ChannelHandler.
   * <P>
   * @param channelID     The ChannelID.
   * @param channel       The channel to process.
   */
  ChannelHandler createChannelHandler(ChannelID channelID, Channel channel) throws IOException;
}
