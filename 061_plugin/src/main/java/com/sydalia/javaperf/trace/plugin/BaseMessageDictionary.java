/*
 * Holds LogMessage objects keyed by message ID: putLogMessage stores an entry, and getLogMessage
 * looks one up, falling back to the overridable getDefaultLogMessage when the ID has no entry.
 */
package com.sydalia.javaperf.trace.plugin;

import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashMap;

/**
 * Dictionary of log messages, LogMessage objects by ID.
 */
public class BaseMessageDictionary
{

  protected HashMap dictionary = new HashMap();

  protected BaseMessageDictionary()
  {
    super();
  }

  protected LogMessage getDefaultLogMessage(
    TraceLevel traceLevel,
    Object requestor,
    String messageID,
    Object[] parameters,
    Throwable cause
  )
  {
    // Returns null, so getLogMessage yields null for unknown IDs unless a subclass overrides this.
    return null;
  }

  public LogMessage getLogMessage(
    TraceLevel traceLevel,
    Object requestor,
    String messageID,
    Object[] parameters,
    Throwable cause
  )
  {
    LogMessage logMessage = (LogMessage)dictionary.get(messageID);
    if (logMessage == null)
    {
      logMessage =
      getDefaultLogMessage(
        traceLevel, requestor, messageID, parameters, cause
      );
    }
    return logMessage;
  }

  public void putLogMessage(String messageID, String message)
  {
    putLogMessage(messageID, message, null, null);
  }

  public void putLogMessage(
    String messageID, String message, Object[] defaultParameters, Throwable defaultCause
  )
  {
    // A later put for the same ID replaces the earlier entry; note the LogMessage constructor
    // takes the cause before the parameters.
    dictionary.put(
      messageID,
      new LogMessage(
        messageID, message, defaultCause, defaultParameters
      )
    );
  }

}
