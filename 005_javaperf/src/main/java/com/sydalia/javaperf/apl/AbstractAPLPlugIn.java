package com.sydalia.javaperf.apl;

/**
 * Base class for application launcher plug-in implementations.
 * Internal use only.
 */
public abstract class AbstractAPLPlugIn extends APLPlugIn
{

  /** Protected constructor for subclasses. */
  protected AbstractAPLPlugIn()
  {
  }
}
