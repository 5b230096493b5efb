package com.sydalia.pulse.pulsepoint.reporter;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQConfig;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductConfig;

/**
 * The settings of the reporter: the focal point it reports to, its queue, how many keep-alive
 * attempts it makes and how long it sleeps between them, and how long its worker sleeps.
 */
public class ReporterConfig
{
	private ProductConfig m_focalConfig;
	private MTQConfig m_mtqConfig;
	private int m_keepAliveAttempts;
	private long m_keepAliveSleepInterval;
	private long m_reportWorkerSleepInterval;

	/**
	 * Values are kept as given. No range is checked, so zero or negative attempts and intervals
	 * pass through.
	 */
	public ReporterConfig(ProductConfig focalConfig, MTQConfig mtqConfig, int keepAliveAttempts,
			long keepAliveSleepInterval, long reportWorkerSleepInterval)
	{
		m_focalConfig = focalConfig;
		m_mtqConfig = mtqConfig;
		m_keepAliveAttempts = keepAliveAttempts;
		m_keepAliveSleepInterval = keepAliveSleepInterval;
		m_reportWorkerSleepInterval = reportWorkerSleepInterval;
	}

	/**
	 * Every getter returns the value that was given to the constructor; nothing is derived or
	 * defaulted.
	 */
	public ProductConfig getFocalConfig() { return m_focalConfig; }

	public MTQConfig getMTQConfig() { return m_mtqConfig; }

	public int getKeepAliveAttempts() { return m_keepAliveAttempts; }

	public long getKeepAliveSleepInterval() { return m_keepAliveSleepInterval; }

	public long getReportWorkerSleepInterval() { return m_reportWorkerSleepInterval; }
}
