/*
 * Hands out one shared logger for the services code, loaded on the first call to getLogger.
 */
package com.sydalia.infra.services;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class ServicesLogger {
    /** The log alias. */
    public static String ALIAS = "infra.services";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.services", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    public static Logger getLogger() {
        // The unlocked check comes first; the synchronized loader checks again, so concurrent
        // first calls load the logger once.
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
