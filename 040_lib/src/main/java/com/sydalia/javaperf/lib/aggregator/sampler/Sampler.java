/*
 * Common controls of every sampler: the sampling period and an on/off switch.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

public interface Sampler {

	void setSamplingInterval(long value);
	void setEnabled(boolean value);
	boolean isEnabled();
}
