/*
 * Hands out one logger for the upgrade scripts, created on the first call under the class lock and
 * returned unchanged afterwards.
 */
package com.sydalia.infra.upgrade;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the upgrade scripts.
 */
public class UpgradeLogger
{
  private static Logger m_logger = null;

  public static synchronized Logger getLogger()
  {
    if (m_logger == null)
    {
      m_logger = LogService.loadLogger("com.sydalia.infra.upgrade", null, "IN", "FP", null, null, false, "infra.upgrade");
    }
    return m_logger;
  }
}
