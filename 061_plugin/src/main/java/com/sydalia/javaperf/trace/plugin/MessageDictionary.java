package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.TraceLevel;

/**
 * A MessageDictionary is a utility library that allows the
 * mapping of log messages to some keyed index that can be used to lookup a specific
 * message text. 
 */
public interface MessageDictionary {

  /**
   * Attempts to find an appropriate message dictionary key for the message parms given
   * @param arg with a criterion used to identify the log message.
   * @param format trace phrase used to identify the log message.
   * @param parms used to identify the log message.
   * @param traceLevel of the log message (primarily used for the default log message
   * if one cannot be found).
   * @param throwable of the log message (primarily used for the default log message
   * if one cannot be found).
   * @return a logMessage based on the given criteria.
   */
    public LogMessage getLogMessage( TraceLevel traceLevel, Object arg, String format, Object[] parms, Throwable throwable );
  
}
