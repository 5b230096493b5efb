/*
 * Lazily loads three setup loggers from LogService, each built on first use and then reused from a
 * static field, and offers static helpers that write to them. Plain traces go to the trace logger
 * at config level and also to the general logger at fine level. History entries and exception
 * traces use the message key "1002200" with the text as their only parameter.
 */
package com.sydalia.infra.setup;

import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class SetupLogger 
{
  private static Logger m_logger = null;

  private static Logger m_setupTrace = null;

  private static Logger m_setupHistory = null;

  public static Logger getLogger()
  {
    if (m_logger == null)
    {
      m_logger = 
        LogService.loadLogger(
          "com.sydalia.infra.setup",
          null,
          "IN",
          "FP",
          null,
          null,
          false,
          null);    
    }
    
    return m_logger;
  }

  /**
   * Loaded with the same arguments as the general logger except for its name and the final
   * "infra.setup" argument.
   */
  private static Logger getSetupTrace()
  {
    if (m_setupTrace == null)
    {
      m_setupTrace =
        LogService.loadLogger(
          "com.sydalia.infra.setup.trace",
          null,
          "IN",
          "FP",
          null,
          null,
          false,
          "infra.setup");
    }
    
    return m_setupTrace;
  }

  
  /**
   * The history logger has no getter and is created inline, so this method is the only code that
   * touches m_setupHistory.
   */
  public static void history(String message, Throwable e)
  {
    if (m_setupHistory == null)
    {
      m_setupHistory =
        LogService.loadLogger(
          "com.sydalia.infra.setup.history",
          null,
          "IN",
          "FP",
          null,
          null,
          false,
          null);
    }

    m_setupHistory.log(
      Level.CONFIG, 
      "1002200", 
      new Object[] {message},
      e);
  }
  
  
  public static void trace(
    String message)
  {
    getSetupTrace().config("1002200", message, new Object[] {message});
    
    // we send to the regular logging also
    getLogger().fine(message);
  }

  public static void traceMajor(
    String message)
  {
    // The separator is prepended before both log calls, so the trace and general loggers receive
    // the same marked-up text.
    message = "\n==================================================\n"+message;
    
    getSetupTrace().config("1002200", message, new Object[] {message});
    
    // we send to the regular logging also
    getLogger().fine(message);
  }
  
  
  
  public static void trace(
    Throwable e,
    String message)
  {
    // The message becomes both the exception text and the single log parameter. Only the trace
    // logger is handed to ExceptionHandler, so unlike the other trace methods nothing goes to the
    // general logger here.
    InfraException setupException = 
      new InfraException(e, message);

    setupException.setLogData("1002200", new Object[] {message});
    
    ExceptionHandler.logAndReturnXmlError(
      setupException,
      getSetupTrace());
  }
}
