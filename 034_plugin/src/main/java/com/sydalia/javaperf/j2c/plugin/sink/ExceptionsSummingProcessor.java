/*
 * Rolls exception counts up a processing stack, storing each count under the EXCEPTIONS_COUNT
 * property of stack elements. An exception node adds its exception number to the count of the
 * element just below it. When a node is post-processed, the count its children left on it is
 * written to its invocation handle and then added to its own parent, so totals climb level by
 * level toward the bottom of the stack. compensate subtracts the top element's count from its
 * parent's count.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.j2c.plugin.loader.InvalidSubtreeException;
import com.sydalia.javaperf.j2c.plugin.loader.InvocationDBHandle;
import com.sydalia.javaperf.lib.aggregator.ExceptionObject;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

public class ExceptionsSummingProcessor extends AbstractTreeProcessor {

	private static final String EXCEPTIONS_COUNT_PROPERTY = "EXCEPTIONS_COUNT";
	private static final Trace trace = Trace.getInstance(ExceptionsSummingProcessor.class);
	
	/**
	 * The top element's count holds whatever its children added. For example, children reporting 3
	 * and 4 leave 7, which is stored on the handle and then added to the parent. A null count
	 * means nothing was added, so no handle is updated and the trace prints 0.
	 */
	public void postProcessNode(ProcessingStack stack) {
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		Long count = (Long) topElement.getProperty(EXCEPTIONS_COUNT_PROPERTY);
		if(count != null) {
			InvocationDBHandle invocationHandle = (InvocationDBHandle) topElement.getInvocationDBHanle();
			invocationHandle.setExceptionsCount(count);
			addToParentCount(stack, count);
		}
		
		if(trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			trace.log(TraceLevel.VERBOSE, StringUtilities.pad(stack.size()-1).append("Exceotions Count"+"   : " + (count != null ? count.longValue() : 0)).toString());
		}
	}

	public void processException(ProcessingStack stack) throws InvalidSubtreeException {
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		ExceptionObject exceptionObject = (ExceptionObject) topElement.getPerformanceTreeNode();
		addToParentCount(stack, new Long(exceptionObject.getExceptionsNumber()));
	}

	private void addToParentCount(ProcessingStack stack, Long addCount) {
		// The parent is the element just below the top. With a single element there is no parent,
		// and the count is dropped.
		if(stack.size() > 1) {
			PerformanceTreeStackElement parent = (PerformanceTreeStackElement) stack.get(stack.size()-2);
			Long count = (Long) parent.getProperty(EXCEPTIONS_COUNT_PROPERTY);
			Long newCount = null;
			// The first contribution stores the Long as given, and later ones are summed. For
			// example, 7 followed by 2 leaves 9.
			if(count != null) {
				newCount = new Long(count.longValue() + addCount.longValue());
			}
			else {
				newCount = addCount;
			}
			parent.addProperty(EXCEPTIONS_COUNT_PROPERTY, newCount);
		}
	}

	public void compensate(ProcessingStack stack) {
		PerformanceTreeStackElement topElement = (PerformanceTreeStackElement) stack.peek();
		Long count = (Long) topElement.getProperty(EXCEPTIONS_COUNT_PROPERTY);
		// Subtraction happens only when both the top and the parent already carry a count. A
		// parent without one is left untouched.
		if(count != null && stack.size() > 1) {
			PerformanceTreeStackElement parent = (PerformanceTreeStackElement) stack.get(stack.size()-2);
			Long parentCount = (Long) parent.getProperty(EXCEPTIONS_COUNT_PROPERTY);
			if(parentCount != null) {
				parent.addProperty(EXCEPTIONS_COUNT_PROPERTY, new Long(parentCount.longValue() - count.longValue()));
			}
		}
	}

}
