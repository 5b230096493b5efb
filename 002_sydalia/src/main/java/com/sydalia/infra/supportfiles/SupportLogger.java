/*
 * Loads the logger of the support files collection once, on first use, and wraps its levels; the
 * forms that take a throwable attach it to the logged message.
 */
package com.sydalia.infra.supportfiles;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the support files collection.
 */
public class SupportLogger
{
  private static Logger m_logger = null;

  /**
   * Synchronized so that concurrent first calls load the logger only once.
   */
  public static synchronized Logger getLogger()
  {
    if (m_logger == null)
    {
      m_logger = LogService.loadLogger("com.sydalia.infra.supportfiles", null, "IN", "FP", null, null, false, "infra.supportfiles");
    }
    return m_logger;
  }

  public static void fine(String message)
  {
    getLogger().fine(message);
  }

  public static void finer(String message)
  {
    getLogger().finer(message);
  }

  public static void fine(Throwable e, String message)
  {
    getLogger().fine(message, e);
  }

  public static void config(Throwable e, String message)
  {
    // Goes through the general log call with the level given explicitly, no message parameters and
    // the throwable attached.
    getLogger().log(Level.CONFIG, null, message, (Object[]) null, e);
  }

  public static void warning(Throwable e, String message)
  {
    getLogger().log(Level.WARNING, null, message, (Object[]) null, e);
  }
}
