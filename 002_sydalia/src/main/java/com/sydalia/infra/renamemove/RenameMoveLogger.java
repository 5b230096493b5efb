/*
 * Lazily loads and keeps the one rename-move logger.
 */
package com.sydalia.infra.renamemove;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class RenameMoveLogger {
    /** The log alias. */
    public static String ALIAS = "infra.renamemove";

    private static Logger m_logger = null;

    /**
     * The whole method is synchronized, so the first load happens once even when several threads
     * call it at the same time.
     */
    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.renamemove", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }
}
