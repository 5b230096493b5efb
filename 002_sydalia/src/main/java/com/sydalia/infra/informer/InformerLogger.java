/*
 * Hands out one logger for the informer, shared by all callers and loaded under the log alias on
 * the first request.
 */
package com.sydalia.infra.informer;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class InformerLogger {
    /** The log alias. */
    public static String ALIAS = "infra.informer";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.informer", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    public static Logger getLogger() {
        // Skips the lock once the logger is set; getLoggerSynced checks again, so concurrent first
        // calls load it only once.
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
