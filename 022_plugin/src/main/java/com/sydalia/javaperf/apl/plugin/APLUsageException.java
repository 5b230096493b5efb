/*
 * Subclass of APLException whose seven constructors pass their arguments straight up, so it
 * carries the message, parameters and cause in the same way. APLPlugIn.launch0 catches it in its
 * own clause, ahead of APLException, but handles it identically: it logs at ERROR and exits with
 * status 1.
 */
package com.sydalia.javaperf.apl.plugin;

public class APLUsageException extends APLException
{
  private static final long serialVersionUID = 1L;
  
  public APLUsageException(String message)
  {
    super(message);
  }
  
  public APLUsageException(String message, Object parameter)
  {
    super(message, parameter);
  }
  
  public APLUsageException(String message, Object[] parameters)
  {
    super(message, parameters);
  }

  public APLUsageException(Throwable cause)
  {
    super(cause);
  }
  
  public APLUsageException(Throwable cause, String message)
  {
    super(cause, message);
  }
  
  public APLUsageException(Throwable cause, String message, Object parameter)
  {
    super(cause, message, parameter);
  }
  
  public APLUsageException(Throwable cause, String message, Object[] parameters)
  {
    super(cause, message, parameters);
  }

}
