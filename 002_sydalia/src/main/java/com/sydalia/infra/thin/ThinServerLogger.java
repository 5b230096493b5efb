/*
 * Hands out the thin server's general and audit loggers, each loaded from LogService on first
 * request under its own name and alias and then reused.
 */
package com.sydalia.infra.thin;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class ThinServerLogger {
    /** The log alias. */
    public static String ALIAS = "infra.thin";

    private static Logger m_logger = null;

    public static synchronized Logger getLogger() {
        // The method is synchronized, so concurrent first callers share one load.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.infra.thin", null, "IN", "INBA", null, null, false, ALIAS);
        }
        return m_logger;
    }

    public static String ALIAS_AUDIT = "infra.thin.audit";

    private static Logger m_auditLogger = null;

    /**
     * The audit log of the requests that the thin server handles.
     */
    public static synchronized Logger getAudit() {
        // Loaded the same way as getLogger, differing only in name and alias.
        if (m_auditLogger == null) {
            m_auditLogger = LogService.loadLogger("com.sydalia.infra.thin.audit", null, "IN", "INBA", null, null, false, ALIAS_AUDIT);
        }
        return m_auditLogger;
    }
}
