package com.sydalia.javaperf.lib.io.file.attributed;

/**
 * The header of an attribute: its type, and whether the next save drops it.
 */
public class AttributeHeader
{
  private final String type;
  private boolean markedForRemoval;

  public AttributeHeader(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  public boolean isMarkedForRemoval()
  {
    return markedForRemoval;
  }

  /**
   * The next save leaves a marked attribute out of the file and out of the list.
   */
  public void setMarkedForRemoval(boolean markedForRemoval)
  {
    this.markedForRemoval = markedForRemoval;
  }
}
