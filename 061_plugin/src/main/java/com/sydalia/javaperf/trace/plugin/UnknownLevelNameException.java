/*
 * A checked exception carrying a message plus the two level names involved, a trace level name and
 * an I3 logger level name; both are stored as given and read back through getters.
 */
package com.sydalia.javaperf.trace.plugin;

/**
 * The I3 Logger has received an unknown trace level.
 */
public class UnknownLevelNameException extends Exception
{
  public UnknownLevelNameException( String details, String traceLevelName, String i3LoggerLevelName )
  {
    super( details );
    this.traceLevelName = traceLevelName;
    this.i3LoggerLevelName = i3LoggerLevelName;
  }

  public String getTraceLevelName()
  {
    return traceLevelName;
  }

  public String getI3LoggerLevelName()
  {
    return i3LoggerLevelName;
  }

  private String traceLevelName;
  private String i3LoggerLevelName;

  private static final long serialVersionUID = 1L;
}
