/*
 * Do-nothing implementation of all three sampler interfaces, which SamplerFactory uses whenever it
 * cannot create a real one. It reports itself disabled, ignores every setter and start or stop
 * call, hands out the shared null handle, and returns null from each query, so callers of a
 * factory sampler can receive null results.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;

import java.util.Set;

public class NullSampler implements 
	RunningThreadsSampler, SamplingMethodSampler, MethodCountingSampler {

	public void startSamplingMethod(Thread thread) {
	}

	public PerformanceTreeNode stopSamplingMethod(Thread thread) {
		return null;
	}

	public PerformanceTreeNode getSampledThreasActivity() {
		return null;
	}

	public void setEnabled(boolean value) {
	}
	
	public boolean isEnabled() {
	    return false;
	}

	public SamplingHandle startCountingExecutingMethods(Thread thread) {
		return NullSamplingHandle.getInstance();
	}

	public void stopCountingExecutingMethods(Thread thread) {
	}

	public SampledMethodsData getMethodsData() {
		return null;
	}

	public void setSamplingInterval(long value) {
	}

    public void setIgnoredMethods(Set ignoredMethods) {
    }

}
