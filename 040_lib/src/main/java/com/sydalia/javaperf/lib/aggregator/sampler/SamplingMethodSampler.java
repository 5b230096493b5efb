/*
 * Sampler that samples one thread from a start call until a stop call, which returns the result as
 * a tree.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;

public interface SamplingMethodSampler  extends Sampler {

	void startSamplingMethod(Thread thread);
	PerformanceTreeNode stopSamplingMethod(Thread thread);
}
