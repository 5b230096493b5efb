package com.sydalia.shared.util.sync;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the synchronization between the main node and the proxies.
 */
public class SyncLogger {
	private static Logger m_log = null;

	/**
	 * The method is synchronized so that concurrent first calls load only one logger.
	 */
	public static synchronized Logger getLogger() {
		if (m_log == null) {
			m_log = LogService.loadLogger("com.sydalia.shared.sync", null, "IN", "INBA", null, null, false, null);
		}
		return m_log;
	}
}
