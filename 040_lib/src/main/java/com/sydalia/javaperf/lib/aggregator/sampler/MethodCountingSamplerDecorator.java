/*
 * Wraps a thread stack so that method-count sampling of its thread follows the stack's life: the
 * first push onto an empty stack starts counting through the shared sampler and keeps the returned
 * handle, and the pop whose delegated call returns 1 pauses the handle, unregisters the thread and
 * drops back to the shared null handle. In between, pushes and pops of connectivity-type-2 or JDBC
 * elements switch the handle off and on, and noSamplingDepth tracks how deeply such elements are
 * nested. The enabled flag is read only at the outermost push, so it holds for the whole stack.
 */
package com.sydalia.javaperf.lib.aggregator.sampler;

import com.sydalia.javaperf.lib.aggregator.AbstractThreadStackDecorator;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.aggregator.IThreadStack;
import com.sydalia.javaperf.lib.aggregator.ThreadStackElement;
import com.sydalia.javaperf.log.LoggerPassedData;

public class MethodCountingSamplerDecorator extends AbstractThreadStackDecorator {

	private SamplingHandle samplingHandle = NullSamplingHandle.getInstance();
	private boolean enabled = false;
	private int noSamplingDepth = 0;
	
	public MethodCountingSamplerDecorator(IThreadStack decoratedThreadStack) {
		super(decoratedThreadStack);
	}

	public void processPush(LoggerPassedData lpd, GlobalData globalData) {
		// The sampler's enabled state is read only when the stack is empty, so turning the sampler
		// on or off while frames are open has no effect here until the stack empties and is pushed
		// again.
		if (size() == 0) {
		    enabled = SamplerFactory.getMethodCountingInstance().isEnabled();
		    noSamplingDepth = 0;
		    if (enabled) {
			    samplingHandle = SamplerFactory.getMethodCountingInstance().startCountingExecutingMethods(getThread());
		    }
		}
		
		getDecoratedThreadStack().processPush(lpd, globalData);
		
		// Runs after the delegated push, so the peeked element is the one just pushed.
		if (enabled && size() > 0) {
			ThreadStackElement lastElem = (ThreadStackElement) getStack().peek();
			// Sampling pauses while inside a connectivity node of type 2 or a JDBC invocation, and
			// resumes when the outermost such element is popped.
			if (isNoSamplingMethod(lpd.getInvocationType(), lastElem)) {
				noSamplingDepth++;
				samplingHandle.setSampling(false);
			}
		}
	}
	
	/**
	 * The type comparison is written as "JDBC".equals(type), so a null invocation type just yields
	 * false.
	 */
	private boolean isNoSamplingMethod(String type, ThreadStackElement lastElem) {
		return
			2 == lastElem.treeNode.getConnectivityType() || 
			"JDBC".equals(type);
	}

	public long processPop(LoggerPassedData lpd) {
		// Peeks before delegating the pop, so the element checked is the one about to be removed;
		// the counter is floored at zero, so an unmatched pop cannot drive it negative.
		if (enabled && size() > 0) {
			ThreadStackElement lastElem = (ThreadStackElement) getStack().peek();
			if (isNoSamplingMethod(lpd.getInvocationType(), lastElem)) {
				if (noSamplingDepth > 0) {
					noSamplingDepth--;
				}
				if (noSamplingDepth == 0) {
					samplingHandle.setSampling(true);
				}
			}
		}

		long stackSize = getDecoratedThreadStack().processPop(lpd);
		// The shared null handle's setSampling does nothing, so later calls from this decorator
		// have no effect until the next outermost push registers the thread again.
		if (enabled && stackSize == 1) {
			samplingHandle.setSampling(false);
			SamplerFactory.getMethodCountingInstance().stopCountingExecutingMethods(getThread());
			samplingHandle = NullSamplingHandle.getInstance();
		}
		
		return stackSize;
	}

}
