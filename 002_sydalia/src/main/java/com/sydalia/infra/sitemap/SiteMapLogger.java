/*
 * Gives the site map code one shared logger, loaded on first use under the infra.sitemap alias,
 * plus a shortcut for fine messages.
 */
package com.sydalia.infra.sitemap;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class SiteMapLogger {
    /** The log alias. */
    public static String ALIAS = "infra.sitemap";

    private static Logger m_logger = null;

    /**
     * Synchronized so that concurrent first calls load the logger only once.
     */
    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.sitemap", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }

    public static void fine(String msg) {
        getLogger().fine(msg);
    }
}
