package com.sydalia.javaperf.lib.rmi;

/**
 * A NamedChannelID has a name that will be resolved later.
 */
public final class NamedChannelID extends ChannelID
{
  private static final long serialVersionUID = 1;
  /**
   * The lookup key in NamedChannelManager. It must equal a registered name exactly. ChannelManager
   * routes this type to NamedChannelManager by default.
   */
  private final String name;

  /**
   * Create a NamedChannelID from a specific name.
   * <P>
   * @param name       The name of this ChannelID.
   */
  public NamedChannelID(String name)
  {
    this.name             = name;
  }

  /**
   * Get the name.
   * <P>
   * @return name      The name of the ChannelID.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get a string representation.
   * <P>
   * @return The string representation.
   */
  public String toString()
  {
    StringBuffer buffer;

    buffer = new StringBuffer("NamedChannelID[");
    buffer.append("name=");
    buffer.append(name);
    buffer.append(";");
    buffer.append("]");
    return buffer.toString();
  }
}
