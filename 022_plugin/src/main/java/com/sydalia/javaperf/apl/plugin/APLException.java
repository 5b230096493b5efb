/*
 * Checked exception that carries a message, an array of message parameters and a cause held in its
 * own field, which getCause returns. Each shorter constructor delegates to one of the two
 * three-argument constructors. getMessageParameters hands out a clone, so changing the returned
 * array does not change the stored one.
 */
package com.sydalia.javaperf.apl.plugin;

public class APLException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final Object[] parameters;
  private final Throwable cause;
  
  public APLException(String message)
  {
    // A bare null matches the Object[] overload, the more specific one, so the parameters become
    // an empty array rather than {null}.
    this(null, message, null);
  }
  
  public APLException(String message, Object parameter)
  {
    this(null, message, parameter);
  }
  
  public APLException(String message, Object[] parameters)
  {
    this(null, message, parameters);
  }

  public APLException(Throwable cause)
  {
    this(cause, null, null);
  }
  
  public APLException(Throwable cause, String message)
  {
    this(cause, message, null);
  }
  
  /**
   * Even a null parameter is wrapped, giving the one-element array {null}; the array constructor
   * would give an empty array instead.
   */
  public APLException(Throwable cause, String message, Object parameter)
  {
    super(message);
    
    this.parameters = new Object[] {parameter};
    this.cause = cause;
  }
  
  public APLException(Throwable cause, String message, Object[] parameters)
  {
    super(message);
    
    // A null array becomes an empty one, so getMessageParameters never has to clone null.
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
