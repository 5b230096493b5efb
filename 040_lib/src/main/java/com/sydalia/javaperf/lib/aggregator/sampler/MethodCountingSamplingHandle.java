/*
 * Per-thread on/off switch that the sampled thread sets and the sampling thread reads, guarded by
 * the handle's own monitor, which MethodCountingSampler_15 also holds while capturing a stack. It
 * also keeps the thread and the frame count recorded at registration, both fixed at construction.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

public class MethodCountingSamplingHandle extends SamplingHandle {

    /**
     * Starts true, so a newly registered thread is sampled on the very next pass.
     */
    private boolean isSampling = true;
    private Thread thread;
    private int callingStackLength;
    
    public MethodCountingSamplingHandle(Thread thread, int callingStackLength) {
        this.thread = thread;
        this.callingStackLength = callingStackLength;
    }
    
    public Thread getThread() {
        return thread;
    }

    public int getCallingStackLength() {
        return callingStackLength;
    }
	
	public void setSampling(boolean value) {
		synchronized (this) {
			isSampling = value;
		}
	}
	
	public boolean isSampling() {
		synchronized (this) {
			return isSampling;
		}
	}
}
