/*
 * Gives the event viewer one shared logger that is loaded on first use and then reused; getLogger
 * is synchronized so concurrent first calls load it once.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class EventsLogger {
    /** The log alias. */
    public static String ALIAS = "infra.eventviewer";

    private static Logger m_logger = null;

    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.eventviewer", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }
}
