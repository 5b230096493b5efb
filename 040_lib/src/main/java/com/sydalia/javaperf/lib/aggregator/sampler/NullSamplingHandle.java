/*
 * Singleton handle that keeps the base class's behaviour: setSampling does nothing and isSampling
 * returns false.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

public class NullSamplingHandle extends SamplingHandle {

	private static final NullSamplingHandle instance = new NullSamplingHandle();
	
	private NullSamplingHandle() {
	}
	
	public static NullSamplingHandle getInstance() {
		return instance;
	}
}
