/*
 * Subclass of CommandException whose seven constructors forward their arguments unchanged. It
 * keeps the same message, parameter and cause behaviour and differs only in type, so a catch
 * clause can single out usage errors from other command failures.
 */
package com.sydalia.javaperf.apl.plugin;

public class CommandUsageException extends CommandException
{
  private static final long serialVersionUID = 1L;
  
  public CommandUsageException(String message)
  {
    super(message);
  }
  
  public CommandUsageException(String message, Object parameter)
  {
    super(message, parameter);
  }
  
  public CommandUsageException(String message, Object[] parameters)
  {
    super(message, parameters);
  }

  public CommandUsageException(Throwable cause)
  {
    super(cause);
  }
  
  public CommandUsageException(Throwable cause, String message)
  {
    super(cause, message);
  }
  
  public CommandUsageException(Throwable cause, String message, Object parameter)
  {
    super(cause, message, parameter);
  }
  
  public CommandUsageException(Throwable cause, String message, Object[] parameters)
  {
    super(cause, message, parameters);
  }

}
