package com.sydalia.infra.performance;

import com.sydalia.shared.util.logger.Level;

/**
 * Measures wall-clock milliseconds from construction, so readings can jump if the system clock is
 * changed.
 */
public class Timer {
	private long		m_start;
	private String		m_context	= "";

	/**
	 * Constructor - Immideately measures time
	 */
	public Timer() {
		m_start = System.currentTimeMillis();
	}

	/**
	 * Constructor - Immideately measures time with context log constructor
	 */
	public Timer(String context) {
		m_start = System.currentTimeMillis();
		m_context = context;
	}


	/**
	 * Returns the time (in miliseconds) that was passed from the creation
	 * 
	 * @return time (in miliseconds)
	 */
	public long getTime() {
		long end = System.currentTimeMillis();
		// Each call measures up to now. Calling it twice gives two growing values rather than a
		// fixed duration.
		return end - m_start;
	}

	/**
	 * Logs o resource the time (in miliseconds) that was passed from the creation
	 */
	public void logTime() {
		// The check skips building the message string when FINEST is off.
		if (PerformanceLogger.getLogger().isLoggerLevelEnabled(Level.FINEST))
			PerformanceLogger.getLogger().finest("-1", // $NON-NLS-1$
					"Overall time for operation, " + m_context + ", " + getTime(), new Object[] {}); // $NON-NLS-1$ // $NON-NLS-2$
	}
}
