package com.sydalia.javaperf.lib.rmi;

/**
 * The type of ChannelID is not supported by the ChannelManager, or no handler is registered for it.
 */
public class UnsupportedChannelIDException extends RMIException
{
  /**
   * Only the no-argument constructor exists, so it carries no message or cause.
   */
  private static final long serialVersionUID = 1;
}
