package com.sydalia.javaperf.lib.rmi;

import java.io.Serializable;

/**
 * A ChannelID is an unique identifier for an RMI channel.
 */
public abstract class ChannelID implements Serializable
{
  /**
   * ChannelID subclasses are sent as serialized objects, so both ends need compatible classes.
   */
  private static final long serialVersionUID = 1;

  /**
   * Protected constructor.
   */
  protected ChannelID()
  {
  }
}
