/*
 * Lazily loads and keeps the one registry sync logger under its own alias.
 */
package com.sydalia.infra.registry.sync;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class RegistrySyncLogger {
    /** The log alias. */
    public static String ALIAS = "infra.registry.sync";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.registry.sync", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    /**
     * Takes the lock only while the logger is still null. The second check inside getLoggerSynced
     * keeps racing first callers from loading it twice.
     */
    public static Logger getLogger() {
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
