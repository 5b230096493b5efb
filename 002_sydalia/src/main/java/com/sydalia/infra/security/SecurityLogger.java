/*
 * Keeps one logger for the security code under the infra.security alias, loaded on first use.
 */
package com.sydalia.infra.security;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class SecurityLogger {
    /** The log alias. */
    public static String ALIAS = "infra.security";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.security", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    public static Logger getLogger() {
        // Checks without the lock once the logger exists; getLoggerSynced checks again under the
        // lock so only one caller loads it.
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
