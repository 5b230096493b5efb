/*
 * Routes the license package's log calls to one logger, created on first use; each method calls
 * init before logging, so any of them may come first.
 */
package com.sydalia.shared.util.license;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * Logs license checks through one lazily loaded logger of the infrastructure.
 */
class LCLogger
{
	/**
	 * Null until the first log call.
	 */
	private static Logger logger = null;

	static void logFine(String msg)
	{
		init();
		logger.fine(msg);
	}

	static void logFine(Throwable e, String msg)
	{
		init();
		logger.fine(msg, e);
	}

	static void logWarning(String messageID, String defaultMessage, Object[] parameters)
	{
		init();
		logger.warning(messageID, defaultMessage, parameters);
	}

	static void logError(Throwable e, String messageID)
	{
		init();
		logger.severe(messageID, e);
	}

	/**
	 * Synchronized, so concurrent first calls load only one logger.
	 */
	private static synchronized void init()
	{
		if (logger == null)
		{
			logger = LogService.loadLogger("com.sydalia.shared.util.license", null, "IN", "FP", null, null, false, null);
		}
	}
}
