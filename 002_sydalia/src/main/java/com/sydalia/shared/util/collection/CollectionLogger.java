/*
 * Hands out one shared logger for the collection helpers, loaded on the first call.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the shared collections helpers.
 */
public class CollectionLogger
{
	private static Logger m_log = null;

	public static synchronized Logger getLogger()
	{
		// The method is synchronized, so concurrent first calls load the logger only once.
		if (m_log == null)
		{
			m_log = LogService.loadLogger("com.sydalia.shared.collections", null, "IN", "INBA", null, null, false, null);
		}
		return m_log;
	}
}
