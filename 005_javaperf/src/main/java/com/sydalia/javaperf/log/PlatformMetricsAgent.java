package com.sydalia.javaperf.log;

/**
 * Samples the platform metrics through the native bridge that the logging plug-in provides.
 * The first metric is the CPU usage.
 */
public class PlatformMetricsAgent {

	/** Number of metrics in a sample: the CPU usage. */
	private static final int METRICS_COUNT = 1;

	private static PlatformMetricsAgent instance;

	private final PlatformMetricsAgentJNI0 platformMetricsAgentJNI0;

	/**
	 * The first call initializes the native side.
	 */
	public static synchronized PlatformMetricsAgent getInstance() {
		// Lazy creation under the class lock, so initialize() reaches the native side once per
		// instance.
		if (instance == null) {
			instance = new PlatformMetricsAgent(LogPlugIn.getInstance().getPlatformMetricsAgentJNI0());
		}
		return instance;
	}

	PlatformMetricsAgent(PlatformMetricsAgentJNI0 platformMetricsAgentJNI0) {
		this.platformMetricsAgentJNI0 = platformMetricsAgentJNI0;
		// The native side is prepared before any sample can be asked for.
		platformMetricsAgentJNI0.initialize();
	}

	/**
	 * Returns a new sample; without native support every metric is 0.
	 */
	public double[] getPlatformMetrics() {
		// A fresh array on each call, so a caller may keep a returned sample.
		double[] metrics = new double[METRICS_COUNT];
		platformMetricsAgentJNI0.getPlatformMetrics(metrics);
		return metrics;
	}

}
