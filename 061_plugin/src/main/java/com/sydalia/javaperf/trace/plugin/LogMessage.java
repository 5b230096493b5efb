package com.sydalia.javaperf.trace.plugin;

/**
 * A log message of a message dictionary: its ID, its text and the cause and parameters that go
 * with it by default.
 */
public class LogMessage
{
  public LogMessage(String messageId, String message, Throwable cause, Object[] params)
  {
    this.messageId = messageId;
    this.message = message;
    this.cause = cause;
    // The array is stored and returned as given, so a change made through it shows in every later
    // use.
    this.params = params;
  }

  public String getMessageId()
  {
    return messageId;
  }

  public String getMessage()
  {
    return message;
  }

  public Object[] getParams()
  {
    return params;
  }

  private final String messageId;
  private final String message;
  private final Throwable cause;
  private final Object[] params;
}
