package com.sydalia.javaperf.lib.aggregator.sampler;

/**
 * Switches sampling of a thread on and off; this base version does nothing
 * 
 */

public class SamplingHandle {

	public void setSampling(boolean value) {
	}
	
	public boolean isSampling() {
		return false;
	}
}
