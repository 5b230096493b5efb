/*
 * Sampler that reports the sampled activity of running threads as a performance tree.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;

public interface RunningThreadsSampler extends Sampler {

	PerformanceTreeNode getSampledThreasActivity();
}
