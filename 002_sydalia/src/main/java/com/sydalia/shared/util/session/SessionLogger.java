/*
 * Loads the session logger on first request and returns the same instance afterwards.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the sessions, loaded once.
 */
class SessionLogger {

    private static Logger m_logger = null;

    /**
     * Synchronized on the class, so only one thread at a time runs the load.
     */
    private static synchronized void getLoggerSynced() {
        m_logger = LogService.loadLogger("com.sydalia.shared.util.session", null, "IN", "INBA", null, null, false, null);
    }

    static Logger getLogger() {
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
