package com.sydalia.javaperf.lib.rmi;

import java.io.IOException;

/**
 * An IOException of the rmi layer, which may carry a nested exception.
 */
public class RMIException extends IOException
{
  private static final long serialVersionUID = 1;

  public RMIException()
  {
  }

  public RMIException(Throwable cause)
  {
    // The message is the cause's toString, or "null" for a null cause.
    super(String.valueOf(cause));
    initCause(cause);
  }
}
