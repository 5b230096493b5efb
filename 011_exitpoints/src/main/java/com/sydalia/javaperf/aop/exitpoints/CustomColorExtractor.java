/*
 * Extracts an incoming color from an intercepted call by running the method parsed from the
 * pattern by the superclass on either an argument or the return value, then storing the result's
 * string form with Logger.setIncomingColor. preinvoke handles argument-based patterns and the
 * value-returning postinvoke handles return-based ones, so each call extracts at most once.
 * Nothing happens while coloring is disabled, and extraction errors are caught and traced rather
 * than thrown to the application.
 */
package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public class CustomColorExtractor extends AbstractCustomPatternInvoker
{
  private static final Trace trace = Trace.getInstance(CustomColorExtractor.class);
  
  public CustomColorExtractor(String injectPattern, String injectMethodSignature) throws Exception
  {
    super(injectPattern, injectMethodSignature);
  }

  public Object postinvoke(MetricsClassHandle mh, int method, Object[] arguments, Object returnValue) throws Exception
  {
    // Extraction attempt
    try
    {
      if (SmartlinkManager.isColoringEnabled() == false)
      {
    	return returnValue;  
      }
      
      // Return-based patterns (${return} or ${-1}) can only run here, once a value exists; a null
      // return makes invokeMethod yield null, so only the debug message follows.
      if (argNo == RETURN_VAL_ARG_NO)
      {
        Object res = invokeMethod(arguments, returnValue);
        if (res == null)
        {
          trace.log(TraceLevel.DEBUG, "No color was found by color extractor");
        }
        else
        {
          if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
          {
            trace.log(TraceLevel.DEBUG, "Color extractor ound color : " + res.toString());
          }
          // Any non-null result becomes the color through toString, so an Integer 42 gives "42".
          Logger.setIncomingColor(res.toString());  
        }
      } 
    }
    catch(Exception ex)
    {
      trace.log(TraceLevel.ERROR, "Error during color extraction", ex);  
    }
    return returnValue;
  }

  public void postinvoke(MetricsClassHandle mh, int method, Object[] arguments, Throwable t) throws Exception
  {
    if (SmartlinkManager.isColoringEnabled() == false)
    {
      return;  
    }
    
    // We are supposed to extract the color from the return value, but
    // an exception was thrown, so we can't do anything. Notify the user.
    if (argNo == RETURN_VAL_ARG_NO)
    {
      // A thrown exception leaves no return value, so return-based extraction is skipped and only
      // a warning is logged.
      trace.log(TraceLevel.WARNING, "Extraction argument configured to return value, but exception was thrown in client app");  
    }      
  }
  
  public void preinvoke(MetricsClassHandle mh, int method, Object[] arguments) throws Exception
  {
    // Extraction attempt
    try
    {
      if (SmartlinkManager.isColoringEnabled() == false)
      {
    	return;  
      }
      
      // ${this} was rewritten to ${0}, so it reads index 0 of arguments; an index past the array's
      // end makes invokeMethod return null.
      if (argNo != RETURN_VAL_ARG_NO)
      {
        Object res = invokeMethod(arguments, null);
        if (res == null)
        {
          trace.log(TraceLevel.DEBUG, "No color was found by color extractor");
        }
        else
        {
          if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
          {
            trace.log(TraceLevel.DEBUG, "Color extractor ound color : " + res.toString());
          }
          Logger.setIncomingColor(res.toString());  
        }
      }
    }
    catch(Exception ex)
    {
      trace.log(TraceLevel.ERROR, "Error during color extraction", ex);  
    }
  }
}
