/*
 * Hands out one inventory logger, loaded on the first getLogger call. The whole method is
 * synchronized, so every call takes the lock.
 */
package com.sydalia.infra.inventory;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class InventoryLogger {
    /** The log alias. */
    public static String ALIAS = "infra.inventory";

    private static Logger m_logger = null;

    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.inventory", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }
}
