/*
 * Supplies the common time's three loggers (general, diff and resync), each loaded from LogService
 * on first request and then reused, plus shortcuts that write to the general one. The diff and
 * resync loggers take ALIAS with a suffix, e.g. "infra.time.diff".
 */
package com.sydalia.infra.time;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logs of the common time: the general one, the servers' time differences and the resyncs.
 */
public class CommonTimeLogger {
    /** The log alias. */
    public static String ALIAS = "infra.time";

    private static Logger m_logger = null;
    private static Logger m_loggerDiff = null;
    private static Logger m_loggerResync = null;

    /**
     * Each getter is synchronized on the class, so concurrent first calls load a logger once.
     */
    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.time", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }

    public static synchronized Logger getLoggerDiff() {
        if (m_loggerDiff == null) {
            m_loggerDiff = LogService.loadLogger("com.sydalia.infra.time.diff", null, "IN", "INBA", null, null, false, ALIAS + ".diff");
        }
        return m_loggerDiff;
    }

    public static synchronized Logger getLoggerResync() {
        if (m_loggerResync == null) {
            m_loggerResync = LogService.loadLogger("com.sydalia.infra.time.resync", null, "IN", "INBA", null, null, false, ALIAS + ".resync");
        }
        return m_loggerResync;
    }

    public static void logFine(String msg) {
        getLogger().fine(msg);
    }

    public static void logConfig(int resourceId, String defaultMessage, Throwable e, Object[] resourceVars) {
        // The numeric resource id is passed as a string key, e.g. 1204 becomes "1204", together
        // with the default message, variables and throwable.
        getLogger().log(Level.CONFIG, String.valueOf(resourceId), defaultMessage, resourceVars, e);
    }

    /**
     * Same as logConfig at WARNING level.
     */
    public static void logWarning(int resourceId, String defaultMessage, Throwable e, Object[] resourceVars) {
        getLogger().log(Level.WARNING, String.valueOf(resourceId), defaultMessage, resourceVars, e);
    }
}
