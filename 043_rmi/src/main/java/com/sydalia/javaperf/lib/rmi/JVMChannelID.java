package com.sydalia.javaperf.lib.rmi;

/**
 * A JVMChannelID has a JVM id and a ChannelID.
 */
public final class JVMChannelID extends ChannelID
{
  private static final long serialVersionUID = 1;
  /**
   * Stored as given. ChannelManager.connect rejects this type, and inbound use needs a factory
   * registered for JVMChannelID.class.
   */
  private final String jvmID;
  private final ChannelID channelID;

  /**
   * Create a JVMChannelID from a specific jvmID and ChannelID.
   * <P>
   * @param jvmID      The jvmID.
   * @param channelID  The ChannelID.
   */
  public JVMChannelID(String jvmID, ChannelID channelID)
  {
    this.jvmID            = jvmID;
    this.channelID        = channelID;
  }

  /**
   * Get the jvm id.
   * <P>
   * @return The jvm id.
   */
  public String getJVMID()
  {
    return jvmID;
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

    // With jvmID "a" and NamedChannelID "x" this gives
    // JVMChannelID[jvmID=a;ChannelID=NamedChannelID[name=x;];].
    buffer = new StringBuffer("JVMChannelID[");
    buffer.append("jvmID=");
    buffer.append(jvmID);
    buffer.append(";");
    buffer.append("ChannelID=");
    buffer.append(channelID);
    buffer.append(";");
    buffer.append("]");
    return buffer.toString();
  }
}
