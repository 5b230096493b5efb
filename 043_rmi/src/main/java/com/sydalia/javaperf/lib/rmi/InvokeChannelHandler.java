package com.sydalia.javaperf.lib.rmi;

import java.io.IOException;

/**
 * The InvokeChannelHandler implements a communications handler for creating
 * incoming InvokeChannels.
 */
public final class InvokeChannelHandler implements ChannelHandlerFactory, ChannelHandler
{
  /**
   * Create an InvokeChannelHandler.
   * <P>
   */
  public InvokeChannelHandler()
  {
  }

  /**
   * Create an approriate ChannelHandler.
   * <P>
   * In the case of an InvokeChannelHandler, this method simply returns itself.
   * <P>
   * @param channelID     The ChannelID.
   * @param channel       The channel to process.
   * @exception IOException            An I/O error occurred.
   */
  public ChannelHandler createChannelHandler(ChannelID channelID, Channel channel) throws IOException
  {
    // This handler keeps no state, so the same instance serves every channel.
    return this;
  }

  /**
   * Process the channel.
   * <P>
   * @param channel              The channel to process.
   * @exception IOException      An I/O error occurred.
   */
  public void processChannel(Channel channel) throws IOException
  {
    InvokeChannel invokeChannel;

    // Create an InvokeChannel and process the very first request.
    invokeChannel = new InvokeChannel(channel);
    // Only this one request is served. The channel handler returns as soon as it is done.
    invokeChannel.processOneRequest();
  }
}
