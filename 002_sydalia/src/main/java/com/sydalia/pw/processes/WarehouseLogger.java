/*
 * Creates the warehouse processes' logger on first request and hands the same one back afterwards.
 */
package com.sydalia.pw.processes;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of the warehouse processes.
 */
public class WarehouseLogger {
    private static Logger m_logger = null;

    private static synchronized void getLoggerSynced() {
        // Checked again under the lock, so threads that both saw null load the logger only once.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.pw.processes", null, "PW", "FP", null, null, false, null);
        }
    }

    public static Logger getLogger() {
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }
}
