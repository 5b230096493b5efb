package com.sydalia.pulse.pushMetrics.loader;

/**
 * Just a simple cron.
 * here we check the last sample time of the metrics.
 *
 */
public class ReleaseMetricsScheduler extends Thread {
	/**
	 * Not volatile, so the running thread may not see the stop request promptly.
	 */
	private boolean m_shouldContinue = true;
	
	@Override
	public void run() {
		while(m_shouldContinue) {
			try {
				// Sleeps before the first check, so releases happen at most every 30 seconds after
				// start.
				Thread.sleep(30000);
				PullAlertsManager.getPullAlertsManager().freeUnSampledMetrics();
			} catch (Exception e) {
				// failures are ignored; the next round tries again.
			}
		}
	}
	
	
	/**
	 * Only ends the loop after the current sleep and pass finish.
	 */
	public void stopScheuduler() {
		this.m_shouldContinue = false;
	}
}
