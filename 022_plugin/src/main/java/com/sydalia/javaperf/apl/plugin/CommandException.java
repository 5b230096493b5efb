/*
 * Checked exception with the same message, parameter and cause handling as APLException, but it
 * extends Exception directly, so the APLException catches in APLPlugIn.launch0 do not match it.
 * The cause is kept in its own field, which getCause returns, and getMessageParameters returns a
 * clone of the stored array.
 */
package com.sydalia.javaperf.apl.plugin;

public class CommandException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final Object[] parameters;
  private final Throwable cause;
  
  public CommandException(String message)
  {
    // A bare null matches the Object[] overload, so the parameters become an empty array.
    this(null, message, null);
  }
  
  public CommandException(String message, Object parameter)
  {
    this(null, message, parameter);
  }
  
  public CommandException(String message, Object[] parameters)
  {
    this(null, message, parameters);
  }

  public CommandException(Throwable cause)
  {
    this(cause, null, null);
  }
  
  public CommandException(Throwable cause, String message)
  {
    this(cause, message, null);
  }
  
  public CommandException(Throwable cause, String message, Object parameter)
  {
    super(message);
    
    // A null parameter still produces the one-element array {null}.
    this.parameters = new Object[] {parameter};
    this.cause = cause;
  }
  
  public CommandException(Throwable cause, String message, Object[] parameters)
  {
    super(message);
    
    if (parameters == null)
    {
      parameters = new Object[0];
    }
    
    this.parameters = parameters;
    this.cause = cause;
  }
  
  public Object[] getMessageParameters()
  {
    return parameters.clone();
  }

  public Throwable getCause()
  {
    return cause;
  }

}
