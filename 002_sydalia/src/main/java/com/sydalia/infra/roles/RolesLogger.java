/*
 * Gives the roles code one shared logger under the infra.roles alias, loaded on the first
 * getLogger call.
 */
package com.sydalia.infra.roles;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class RolesLogger {
    /** The log alias. */
    public static String ALIAS = "infra.roles";

    private static Logger m_logger = null;

    public static synchronized Logger getLogger() {
        // The method is synchronized, so concurrent first calls load the logger only once.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.roles", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }
}
