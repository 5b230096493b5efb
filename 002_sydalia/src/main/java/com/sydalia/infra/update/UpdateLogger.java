/*
 * Keeps two loggers for the update mechanism, a general one and a history one, each created on its
 * first request under the class lock and reused afterwards. The level helpers below all write to
 * the general logger only; the history logger is reached through its own getter. Both loggers are
 * loaded with the same two codes and differ only in their name and alias.
 */
package com.sydalia.infra.update;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * Logs of the update mechanism: the general update log and the history of installed updates.
 */
public class UpdateLogger {
    /** The log alias. */
    public static String ALIAS = "infra.update";
    /**
     * Alias of the history logger, passed to its load in the same way that ALIAS is passed for the
     * general one.
     */
    public static String ALIAS_HISTORY = "infra.update.history";

    /**
     * Both stay null until their getter first runs, so no logger is loaded unless something logs.
     */
    private static Logger m_logger = null;
    private static Logger m_historyLogger = null;

    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.update", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }

    /**
     * The log of the updates installed on each server.
     */
    public static synchronized Logger getHistoryLogger() {
        if (m_historyLogger == null) {
            m_historyLogger = LogService.loadLogger("com.sydalia.infra.update.history", null, "IN", "INBA", null, null, false, ALIAS_HISTORY);
        }
        return m_historyLogger;
    }

    /**
     * Lets callers check the general logger's level before building a costly message.
     */
    public static boolean isLoggerLevelEnabled(Level level) {
        return getLogger().isLoggerLevelEnabled(level);
    }

    public static void finest(String msg) {
        getLogger().finest(msg);
    }

    public static void finer(String msg) {
        getLogger().finer(msg);
    }

    public static void fine(String msg) {
        getLogger().fine(msg);
    }

    public static void fine(String msg, Throwable e) {
        getLogger().fine(msg, e);
    }

    /**
     * Logs at CONFIG level by resource id, with a default message and its variables for when the
     * resource text is not used.
     */
    public static void config(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, Throwable e) {
        getLogger().log(Level.CONFIG, resourceId, defaultMessage, resourceVars, moreParams, e);
    }

    /**
     * Same as config, but at WARNING level.
     */
    public static void warn(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, Throwable e) {
        getLogger().log(Level.WARNING, resourceId, defaultMessage, resourceVars, moreParams, e);
    }
}
