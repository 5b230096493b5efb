/*
 * Gives the downtime code one shared logger, created on first use under the infra.downtime alias.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The downtime service's logger.
 */
public class DTLogger
{
	/** The log alias. */
	public static String ALIAS = "infra.downtime";

	private static Logger m_logger = null;

	/**
	 * Synchronized so that threads calling at the same time on first use load only one logger.
	 */
	public static synchronized Logger getLogger()
	{
		if (m_logger == null)
		{
			m_logger = LogService.loadLogger("com.sydalia.infra.downtime", null, "IN", "INBA", null, null, false, ALIAS);
		}
		return m_logger;
	}

	public static void logWarning(Throwable e, String resourceId)
	{
		getLogger().warning(resourceId, e);
	}
}
