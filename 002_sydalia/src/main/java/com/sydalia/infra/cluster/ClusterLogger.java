package com.sydalia.infra.cluster;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The logger of cluster operations that the shared setup code runs.
 */
public class ClusterLogger {

    private static Logger m_sharedLogger = null;

    public static synchronized Logger getSharedLogger() {
        // Created on first use and then kept; synchronized so that concurrent first callers share
        // one logger.
        if (m_sharedLogger == null) {
            m_sharedLogger = LogService.loadLogger("com.sydalia.infra.cluster", null, "IN", "INBA", null, null, false, "infra.cluster");
        }
        return m_sharedLogger;
    }
}
