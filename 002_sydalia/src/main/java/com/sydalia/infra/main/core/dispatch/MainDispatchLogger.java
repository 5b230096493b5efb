/*
 * Gives the main's dispatch code one shared logger, loaded on first use under the alias ALIAS;
 * getLogger takes the lock only while no logger exists yet.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class MainDispatchLogger {
    /** The log alias. */
    public static String ALIAS = "infra.main.dispatch";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        // Checked again under the lock, so concurrent first calls load the logger only once.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.main.core.dispatch", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    public static Logger getLogger() {
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
