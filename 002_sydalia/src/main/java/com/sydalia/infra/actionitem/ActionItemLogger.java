package com.sydalia.infra.actionitem;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logs of the action items: the general one, and the history of the items issued.
 */
public class ActionItemLogger {
    /** The log alias. */
    public static String ALIAS = "infra.action-item";
    /**
     * The history logger has its own alias, so its entries are kept apart from the general log.
     */
    public static String ALIAS_HISTORY = "infra.action-item.history";

    private static Logger m_logger = null;
    private static Logger m_historyLogger = null;

    /**
     * Synchronized so that concurrent first calls load the logger only once.
     */
    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.actionitem", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }

    /**
     * Loaded lazily and only once, like getLogger, under the history alias.
     */
    public static synchronized Logger getHistoryLogger() {
        if (m_historyLogger == null) {
            m_historyLogger = LogService.loadLogger("com.sydalia.infra.actionitem.history", null, "IN", "INBA", null, null, false, ALIAS_HISTORY);
        }
        return m_historyLogger;
    }
}
