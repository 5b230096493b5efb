package com.sydalia.javaperf.lib.rmi;

import java.io.IOException;

/**
 * The interface to code that is processing a single channel.
 */
public interface ChannelHandler
{
  /**
   * Process the channel.
   * <P>
   * @param channel     The channel to process.
   */
  void processChannel(Channel channel) throws IOException;
}
