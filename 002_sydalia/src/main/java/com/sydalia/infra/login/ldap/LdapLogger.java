/*
 * Hands out one logger for the infra.login.ldap alias, which is loaded on the first getLogger
 * call.
 */
package com.sydalia.infra.login.ldap;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class LdapLogger {
    /** The log alias. */
    public static String ALIAS = "infra.login.ldap";

    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        // Checked again under the lock, so callers that raced past the first check don't load a
        // second logger.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.login.ldap", null, "IN", "INBA", null, null, false, ALIAS);
        }
    }

    public static Logger getLogger() {
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
