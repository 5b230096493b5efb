package com.sydalia.javaperf.trace.plugin;

/**
 * A handler adding nothing to Handler.
 */
public class NullHandler extends Handler
{
  /**
   * Constructs a new null handler.
   * @param name handler's name.
   */
  public NullHandler( String name )
  {
    super( name );
  }
}
