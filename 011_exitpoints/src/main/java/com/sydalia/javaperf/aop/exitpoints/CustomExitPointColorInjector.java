package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class CustomExitPointColorInjector extends AbstractCustomPatternInvoker
{
  private static final Trace trace = Trace.getInstance(CustomExitPointColorInjector.class);

  protected static final String COLOR_PATTERN = "${color}";
  
  // The indices of the call arguments that need to be filled with color
  private int[] colorArguments;
    
  public CustomExitPointColorInjector(String injectPattern, String injectMethodSignature) throws Exception
  {
    super(injectPattern, injectMethodSignature);
  }

  public Object postinvoke(MetricsClassHandle mh, int method, Object[] arguments, Object returnValue) throws Exception
  {
    // Injection attempt
    if ((SmartlinkManager.isColoringEnabled()) && (Logger.isInsideExitPoint()) &&
        (Logger.getOutgoingColor() != null) )
    {
      if (argNo == RETURN_VAL_ARG_NO)
      {
        // The injected method's result is ignored; only its side effect on the return object
        // matters.
        invokeMethod(arguments, returnValue);
      } 
    }
    return returnValue;
  }

  public void postinvoke(MetricsClassHandle mh, int method, Object[] arguments, Throwable t) throws Exception
  {
    // Injection attempt
    if ((SmartlinkManager.isColoringEnabled()) && (Logger.isInsideExitPoint()) &&
        (Logger.getOutgoingColor() != null) )
    {
      if (argNo == RETURN_VAL_ARG_NO)
      {
        trace.log(TraceLevel.WARNING, "Injection argument configured to return value, but exception was thrown");  
      }      
    }
  }
  
  public void preinvoke(MetricsClassHandle mh, int method, Object[] arguments) throws Exception
  {
    // Injection attempt
    if ((SmartlinkManager.isColoringEnabled()) && (Logger.isInsideExitPoint()) &&
        (Logger.getOutgoingColor() != null) )
    {
      if (argNo != RETURN_VAL_ARG_NO)
      {
        invokeMethod(arguments, null);
      }
    }    
  }
  
  /**
   * Fills the arguments array, including the "${color}" values
   */
  protected Object[] fillArgumentsArray()
  {
    Object[] args = super.fillArgumentsArray();
    if (colorArguments != null)
    {
      trace.log(TraceLevel.DEBUG, "CustomExitPointColorInjector.fillArgumentsArray - colorArguments length:" + colorArguments.length);
      for (int curColorArg=0 ; curColorArg<colorArguments.length ; curColorArg++)
      {
        trace.log(TraceLevel.DEBUG, "CustomExitPointColorInjector.fillArgumentsArray - Logger.getOutgoingColor:" + Logger.getOutgoingColor());
        // The color is read at call time, so each invocation injects the current outgoing color
        // into every "${color}" slot, overwriting the null placed during parsing.
        args[colorArguments[curColorArg]] = Logger.getOutgoingColor();
      }    
    }
    return args;
  }
  
  /**
   * Checks whether the argument is for the color, and if it is
   * does the color specific processing, or else defers to the superclass
   * to parse it.
   */
  protected Object parseArg(String value, int argNo, Class[] signatureClasses) throws Exception
  {
    // First lets check if this is the color
    if ((value != null) && (value.equalsIgnoreCase(COLOR_PATTERN)))
    {
      // Add the color argument
      if (colorArguments == null)
      {
        colorArguments = new int[1];
      }
      else
      {
        // Grow the array by one slot, keeping the existing indices
        int tmpColorArgs[] = new int[colorArguments.length + 1];
        System.arraycopy(colorArguments, 0, tmpColorArgs, 0, colorArguments.length);
        colorArguments = tmpColorArgs;
      }
      // Each placeholder's argument index is appended in parse order; duplicates in one pattern
      // produce several entries.
      colorArguments[colorArguments.length-1] = argNo;
      // Null placeholder; fillArgumentsArray replaces it per call.
      return null;
    }
    else 
    {
      return super.parseArg(value, argNo, signatureClasses);  
    }      
  }
}
