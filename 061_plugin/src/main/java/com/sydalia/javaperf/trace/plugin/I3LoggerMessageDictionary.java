/*
 * Singleton message dictionary that registers template text for fixed startup and shutdown message
 * ids, plus a catch-all generic id whose template is a lone %s.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Arrays;

public class I3LoggerMessageDictionary extends BaseMessageDictionary
{
  public static final String STARTUP_SUCCESS = "7099001";
  public static final String STARTUP_FAILED = "7099002";
  public static final String SHUTDOWN_NORMAL = "7099003";
  public static final String SHUTDOWN_ABNORMAL = "7099004";
  public static final String GENERIC_MSG = "-1";

  private static I3LoggerMessageDictionary instance = new I3LoggerMessageDictionary();

  private I3LoggerMessageDictionary()
  {
    putLogMessage(STARTUP_SUCCESS, "%s: Started");
    putLogMessage(STARTUP_FAILED, "%s: Error on startup: %s");
    putLogMessage(SHUTDOWN_NORMAL, "%s: Normal Shutdown");
    putLogMessage(SHUTDOWN_ABNORMAL, "%s: Abnormal Shutdown: %s");
    putLogMessage(GENERIC_MSG, "%s");
  }

  public static I3LoggerMessageDictionary getInstance()
  {
    return instance;
  }

  /**
   * Builds a generic message whose text is the message id alone, or the id followed by ": " and
   * the argument list. Example: id "X" with arguments {1, 2} gives "X: [1, 2]".
   */
  protected LogMessage getDefaultLogMessage(TraceLevel traceLevel, Object requestor, String messageId, Object[] arguments, Throwable t)
  {
    if (arguments == null)
    {
      return new LogMessage(GENERIC_MSG, messageId, t, arguments);
    }
    else
    {
      return new LogMessage(GENERIC_MSG, new StringBuffer().append(messageId).append(": ").append(Arrays.asList(arguments)).toString(), t, arguments);
    }
  }
}
