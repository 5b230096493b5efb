/*
 * Hands out the single logger for recommendation messages, created on the first call.
 */
package com.sydalia.infra.setup.core.recommend.api;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the installation recommendations.
 */
public class RecommendLogger
{
  private static Logger m_logger = null;

  /**
   * Synchronized so that concurrent first calls create only one logger.
   */
  public static synchronized Logger getLogger()
  {
    if (m_logger == null)
    {
      m_logger = LogService.loadLogger("com.sydalia.infra.setup.recommend", null, "IN", "FP", null, null, false, "infra.setup.recommend");
    }
    return m_logger;
  }
}
