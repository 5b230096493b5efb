/*
 * Gives each of five STS data-flow stages its own logger, loaded on its first request and then
 * reused. Each getter fills only its own field, so stages that are never asked for are never
 * loaded.
 */
package com.sydalia.shared.util.sts;

import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

/**
 * The loggers of the STS data flow: collector, queue, loader, statistics and delays.
 */
public class StsLogger {
	private static Logger m_collector = null;
	private static Logger m_queue = null;
	private static Logger m_loader = null;
	private static Logger m_statistics = null;
	private static Logger m_delay = null;

	/**
	 * All five loggers share the same loading arguments and differ only in name, e.g. "delay"
	 * gives com.sydalia.shared.sts.delay.
	 */
	private static Logger load(String name) {
		return LogService.loadLogger("com.sydalia.shared.sts." + name, null, "IN", "INBA", null, null, false, null);
	}

	/**
	 * Every getter locks the class, so the check and the load cannot interleave between threads; a
	 * null result is loaded again on the next call.
	 */
	public static synchronized Logger getCollector() {
		if (m_collector == null) {
			m_collector = load("collector");
		}
		return m_collector;
	}

	public static synchronized Logger getQueue() {
		if (m_queue == null) {
			m_queue = load("queue");
		}
		return m_queue;
	}

	public static synchronized Logger getLoader() {
		if (m_loader == null) {
			m_loader = load("loader");
		}
		return m_loader;
	}

	public static synchronized Logger getStatistics() {
		if (m_statistics == null) {
			m_statistics = load("statistics");
		}
		return m_statistics;
	}

	public static synchronized Logger getDelay() {
		if (m_delay == null) {
			m_delay = load("delay");
		}
		return m_delay;
	}
}
