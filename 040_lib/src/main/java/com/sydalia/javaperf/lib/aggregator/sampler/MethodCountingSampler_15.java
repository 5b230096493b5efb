/*
 * Counts, on each sampling pass, the first countable method found under the agent frames of each
 * registered thread, and accumulates the counts until a caller drains them. Threads join through
 * startCountingExecutingMethods, whose handle records how many frames sat below the agent at
 * registration, and leave through stopCountingExecutingMethods or automatically once terminated.
 * Each pass works on a snapshot of the registry, fills a fresh SampledMethodsData, then merges it
 * under a lock into the pending result that getMethodsData returns and resets.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.InvocationIdentifierFactory;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.Thread.State;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MethodCountingSampler_15 extends Sampler_15 implements MethodCountingSampler {

	private static Trace trace = Trace.getInstance(MethodCountingSampler_15.class);
	
	private SampledMethodsData sampledMethodsData = null;
	/**
	 * Thread to MethodCountingSamplingHandle; a synchronized map because threads register and
	 * unregister while the sampling thread reads it.
	 */
	private Map sampledMethodsThreads = Collections.synchronizedMap(new HashMap());
	/**
	 * Guards every read and swap of sampledMethodsData between sample and getMethodsData.
	 */
	private Object updateSampledMethodsDataLock = new Object();
	private Set ignoredMethods = new HashSet();
	
	protected void sample() {
		Map sampledThreadsCopy = null;
		// Copying a synchronized map iterates it, which needs the map's own lock; the pass then
		// runs on the snapshot, so threads added or removed meanwhile are seen on the next pass.
		synchronized (sampledMethodsThreads) {
			sampledThreadsCopy = new HashMap(sampledMethodsThreads);
		}
			
		SampledMethodsData newSampledMethods = new SampledMethodsData();
		for (Iterator itrRunningThreads = sampledThreadsCopy.entrySet().iterator(); itrRunningThreads.hasNext();) {
			Entry curThreadData = (Entry)itrRunningThreads.next();
			
			// A terminated thread is unregistered and adds neither a count nor a skip to this
			// pass.
			if (((Thread)curThreadData.getKey()).getState() == State.TERMINATED) {
			    stopCountingExecutingMethods((Thread)curThreadData.getKey());
			    continue;
			}
			
			StackTraceElement[] stackTrace = null;
			MethodCountingSamplingHandle handle = (MethodCountingSamplingHandle)curThreadData.getValue();
			// Holding the handle's monitor means setSampling, which locks the same handle, cannot
			// complete between the flag check and the stack capture; a paused handle leaves the
			// trace null.
			synchronized (handle) {
				if (handle.isSampling()) {
					stackTrace = ((Thread)curThreadData.getKey()).getStackTrace();
				}
			}
			
			// A null trace or a slice with no countable frame is recorded as a skip, which raises
			// only the total.
			if (countCurrentlyExecutingMethod(stackTrace, handle.getCallingStackLength(), newSampledMethods)) {
				trace.log(TraceLevel.DEBUG, "Sampled " + ((Thread)curThreadData.getKey()).getName());
			} else {
				trace.log(TraceLevel.DEBUG, "Skipped " + ((Thread)curThreadData.getKey()).getName());
			    newSampledMethods.countSkippedMethod();
			}
		}
		
		// The first pass after a drain adopts its object as the pending result; later passes fold
		// into it through addSample.
		synchronized (updateSampledMethodsDataLock) {
			if (sampledMethodsData == null) {
				sampledMethodsData = newSampledMethods;
			} else {
				sampledMethodsData.addSample(newSampledMethods);
			}
		}
		
	}

	/**
	 * Counts only the first countable frame, scanning from the frame just below the outermost
	 * agent frame toward the thread's entry and stopping short of the callingStackLength bottom
	 * frames. E.g. length 10, agent frame at index 3, callingStackLength 2: indices 4 to 7 are
	 * tried. Returns false on a null trace or when none qualifies.
	 */
	private boolean countCurrentlyExecutingMethod(StackTraceElement[] stackTrace, int callingStackLength, SampledMethodsData sampledMethods) {
		if (stackTrace == null) {
			return false;
		}
		
		int customerStackSize = getNonPreciseStackFramesNo(stackTrace);
		for (int i = stackTrace.length - customerStackSize; i < stackTrace.length - callingStackLength; i++) {
			if (isSampledMethod(stackTrace[i])) {
				sampledMethods.countMethod(stackTrace[i]);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * When disabled, the shared null handle is returned, so the caller's setSampling calls do
	 * nothing; registering a thread again replaces its previous handle.
	 */
	public SamplingHandle startCountingExecutingMethods(Thread thread) {
		if (!isEnabled()) {
			return NullSamplingHandle.getInstance();
		}
		
		trace.log(TraceLevel.DEBUG, "Adding " + thread.getName());
		MethodCountingSamplingHandle handle = new MethodCountingSamplingHandle(thread,
				getNonPreciseStackFramesNo(thread.getStackTrace()));
		sampledMethodsThreads.put(thread, handle);
		return handle;
	}

	public void stopCountingExecutingMethods(Thread thread) {
		trace.log(TraceLevel.DEBUG, "Removing " + thread.getName());
		sampledMethodsThreads.remove(thread);
	}

	/**
	 * Returns the data gathered since the last call, or null if no pass has completed since then,
	 * and resets so the next pass starts a new object.
	 */
	public SampledMethodsData getMethodsData() {
		SampledMethodsData oldData;
		synchronized (updateSampledMethodsDataLock) {
			oldData = sampledMethodsData;
			sampledMethodsData = null;
		}
		
		return oldData;
	}

	/**
	 * Run by the exiting sampling thread; discards the registry and any undrained counts.
	 */
	protected void cleanUp() {
		sampledMethodsThreads.clear();
		sampledMethodsData = null;
	}

	/**
	 * Refills the existing set under its monitor instead of replacing the field, copying the
	 * caller's elements.
	 */
	public void setIgnoredMethods(Set ignoredMethods) {
		synchronized (this.ignoredMethods) {
			this.ignoredMethods.clear();
			this.ignoredMethods.addAll(ignoredMethods);
		}
	}
	
	/**
	 * A frame counts only if no exclusion prefix matches its class and the factory finds no entry
	 * for its class and method in the ignored set.
	 */
	protected boolean isSampledMethod(StackTraceElement element) {
		if (!super.isSampledMethod(element)) {
			return false;
		}

		return !InvocationIdentifierFactory.instance().containsClassMethod(
				ignoredMethods, 
				element.getClassName(), 
				element.getMethodName(),
				null);
	}
}
