/*
 * Hands out one logger for the infra.main alias, which is loaded on the first getLogger call.
 */
package com.sydalia.infra.main;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class MainLogger {
    /** The log alias. */
    public static String ALIAS = "infra.main";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        // Checked again under the lock, so callers that raced past the first check don't load it
        // twice.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.main", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    public static Logger getLogger() {
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
