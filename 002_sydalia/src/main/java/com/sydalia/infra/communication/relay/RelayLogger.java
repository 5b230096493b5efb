package com.sydalia.infra.communication.relay;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The log of the relay between the main server and the remote servers; messages with a number
 * are looked up as resources.
 */
public class RelayLogger {
    /** The log alias. */
    public static String ALIAS = "infra.communication.relay";

    private static Logger m_logger = null;

    /**
     * Created on first use and then kept; synchronized so that concurrent first callers share one
     * logger.
     */
    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.communication.relay", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }

    public static void fine(String msg) {
        getLogger().fine(msg);
    }

    public static void fine(String msg, Throwable e) {
        getLogger().fine(msg, e);
    }

    public static void info(int resourceId, Object[] resourceVars) {
        // The number becomes the resource id as text, so 1234 becomes "1234". No default text is
        // given, so the message comes from the resource.
        getLogger().info(String.valueOf(resourceId), null, resourceVars);
    }

    public static void warning(int resourceId, Object[] resourceVars, Throwable e) {
        getLogger().warning(String.valueOf(resourceId), null, resourceVars, e);
    }

    public static void severe(int resourceId, Object[] resourceVars, Throwable e) {
        getLogger().severe(String.valueOf(resourceId), null, resourceVars, e);
    }
}
