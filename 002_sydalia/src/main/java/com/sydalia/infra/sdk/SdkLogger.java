/*
 * Holds one lazily loaded logger for the SDK code under the infra.sdk alias; fine logs a message
 * at fine level through it.
 */
package com.sydalia.infra.sdk;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class SdkLogger {
    /** The log alias. */
    public static String ALIAS = "infra.sdk";

    private static Logger m_logger = null;

    public static synchronized Logger getLogger() {
        // Runs under the class lock, so simultaneous first callers load it only once.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.sdk", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }

    public static void fine(String msg) {
        getLogger().fine(msg);
    }
}
