package com.sydalia.pulse.pushMetrics;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The loggers of the alerts that travel over STS: the collector that pushes them and the loader
 * that pulls them, loaded on first use as the STS loggers are.
 */
public class StsAlertsLogger {
	private static Logger m_collector = null;
	private static Logger m_loader = null;

	private static Logger load(String name) {
		return LogService.loadLogger("com.sydalia.pulse.pushMetrics." + name, null, "IN", "INBA", null, null, false, null);
	}

	/**
	 * Synchronized so that concurrent first callers load the logger once and all get the same
	 * instance.
	 */
	public static synchronized Logger getCollector() {
		if (m_collector == null) {
			m_collector = load("collector");
		}
		return m_collector;
	}

	public static synchronized Logger getLoader() {
		if (m_loader == null) {
			m_loader = load("loader");
		}
		return m_loader;
	}
}
