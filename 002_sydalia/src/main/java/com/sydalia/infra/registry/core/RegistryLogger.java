/*
 * Lazily loads and keeps the one registry logger.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class RegistryLogger {
    /** The log alias. */
    public static String ALIAS = "infra.registry";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.registry.core", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    /**
     * The unlocked null check skips the lock once the logger is set. getLoggerSynced checks again
     * under the lock, so two threads racing on the first call load it only once.
     */
    public static Logger getLogger() {
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
