package com.sydalia.javaperf.log;

/**
 * Native bridge to the platform metrics agent; the logging plug-in provides it.
 */
public interface PlatformMetricsAgentJNI0 {

	/**
	 * Prepares the native side before the first sample.
	 */
	public void initialize();

	/**
	 * Fills the given array with the current platform metrics.
	 */
	public void getPlatformMetrics(double[] metrics);

}
