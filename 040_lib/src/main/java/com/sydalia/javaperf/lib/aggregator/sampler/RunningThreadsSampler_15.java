/*
 * Each pass captures the stacks of all live threads, turns each into one chain of sampled nodes
 * under a generic "Thread" root, and merges those into a single tree for the pass. Pass trees
 * accumulate under a lock until getSampledThreasActivity takes the total and resets it to null,
 * after which the next pass starts a new root.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.InvocationIdentifierFactory;
import com.sydalia.javaperf.lib.aggregator.PerformanceTreeNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class RunningThreadsSampler_15 extends Sampler_15 implements RunningThreadsSampler {

	/**
	 * Returned by the override of getSamplingInterval, so setSamplingInterval on this sampler
	 * changes neither the sleep between passes nor the duration and work time stamped on nodes.
	 */
	private static long SAMPLING_INTERVAL = 10;

	private PerformanceTreeNode sampledThreadsRoot = null;
	private Object updateSampledThreadsLock = new Object();

	protected long getSamplingInterval() {
		return SAMPLING_INTERVAL;
	}

	public PerformanceTreeNode getSampledThreasActivity() {
		PerformanceTreeNode root;
		synchronized (updateSampledThreadsLock) {
			root = sampledThreadsRoot;
			sampledThreadsRoot = null;
		}

		return root;
	}

	protected void sample() {

		Map threadStacks = Thread.getAllStackTraces();
		PerformanceTreeNode sampleRoot = new PerformanceTreeNode();
		for (Iterator itrRunningThreads = threadStacks.entrySet().iterator(); itrRunningThreads.hasNext();) {

			Entry curThreadData = (Entry) itrRunningThreads.next();

			PerformanceTreeNode threadSampleRoot = createSampledTreeNode(InvocationIdentifierFactory.instance()
					.getGenetricInvocationIdentifier("Thread", "Thread", null));
			// A calling-stack length of 0 keeps frames from the thread's entry onward, and the
			// chain stops below the outermost agent frame, or spans the whole stack when there is
			// none.
			buildSampledTree(
				threadSampleRoot, 
				(StackTraceElement[]) curThreadData.getValue(), 
				0,
				getNonPreciseStackFramesNo((StackTraceElement[]) curThreadData.getValue()));
			sampleRoot.merge(null, threadSampleRoot);
		}

		synchronized (updateSampledThreadsLock) {
			if (sampledThreadsRoot == null) {
				sampledThreadsRoot = sampleRoot;
			} else {
				// Later passes merge into the pending root's children instead of replacing it.
				sampledThreadsRoot.mergeChildren(null, sampleRoot);
			}
		}
	}

	protected void cleanUp() {
		sampledThreadsRoot = null;
	}
}
