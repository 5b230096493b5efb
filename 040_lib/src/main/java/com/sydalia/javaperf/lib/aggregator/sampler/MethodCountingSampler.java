/*
 * Contract for a sampler that counts which method each registered thread is executing; callers
 * start a thread, later stop it, and drain counts through getMethodsData.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import java.util.Set;

public interface MethodCountingSampler extends Sampler {

	SamplingHandle startCountingExecutingMethods(Thread thread);
	void stopCountingExecutingMethods(Thread thread);
	SampledMethodsData getMethodsData();
	void setIgnoredMethods(Set ignoredMethods);
}
