/*
 * Reports entry and exit of an instrumented method as a named exit point. preinvoke builds a short
 * name from namePattern and a full name from fullNamePattern, or reuses the short name when there
 * is no full pattern. It pushes both names on a per-thread stack and sends a log message. Either
 * postinvoke overload pops that entry and sends the matching exit message with the same names.
 * Calls must pair up on one thread, with one postinvoke for each preinvoke.
 */
package com.sydalia.javaperf.aop.exitpoints;

import com.sydalia.javaperf.lib.aggregator.HashingProvider;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Stack;

public class CustomMethodAspect extends AbstractCustomExitPointAspect {

	private static final Trace trace = Trace.getInstance(CustomMethodAspect.class);
	private static final int NAME = 0;
	private static final int FULL_NAME = 1;
	
	protected NamePattern fullNamePattern;
	protected NamePattern namePattern;
	protected HashingProvider hashingProvider = null;
	/**
	 * Each thread gets its own stack, so nested instrumented calls pop their own names in LIFO
	 * order; initialValue gives each thread an empty stack on first use.
	 */
	private static ThreadLocal nameStack = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new Stack();
		}
	};
	
	private String invocationType;
			
	public CustomMethodAspect(String name, String invocationType,
			String namePattern, String fullNamePattern, HashingProvider hashingProvider) {
		super(name);
		this.namePattern = new NamePattern(namePattern);
		if (fullNamePattern != null) {
			this.fullNamePattern = new NamePattern(fullNamePattern);
		}
		this.invocationType = invocationType;
		this.hashingProvider = hashingProvider;
	}
	
	public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments) throws Exception {

		String exitName = buildExitPointName(namePattern,handle,method,arguments,null);
		// Without a full-name pattern the full name is the short name, so the entry and exit
		// messages always carry two non-null names.
		String exitFullName = exitName;
		if (fullNamePattern != null) {
			exitFullName = buildExitPointName(fullNamePattern,handle,method,arguments,null);
		}
		
		if (exitName == null) {
			trace.log(TraceLevel.ERROR,"Error extracting class method information, exit point will not be reported.");
			((Stack)nameStack.get()).push(null);
		} else {
			((Stack)nameStack.get()).push(new String[] {exitName, exitFullName});	 
			LoggerDTO.getLoggerPassedData().setShortName(exitName);
			LoggerDTO.getLoggerPassedData().setFullName(exitFullName);
			LoggerDTO.getLoggerPassedData().setHashingProvider(hashingProvider);
			// The sixth argument is 0 here and 1 in doPostInvoke; the two messages otherwise carry
			// the same fields.
			Logger.sendLogMessage(13,invocationType,null,getClassName(handle,method),getMethodName(handle,method),0,null);
		}
	}

	private void doPostInvoke(MetricsClassHandle handle, int method, Object[] arguments) {
		// An empty stack means postinvoke ran without a preinvoke on this thread; the mismatch is
		// logged and nothing is reported.
		if (((Stack)nameStack.get()).size() == 0) {
			trace.log(TraceLevel.ERROR,"Got push/pop mismach!");
		} else {
			String[] exitNames = (String[])((Stack)nameStack.get()).pop();
			if (exitNames != null) {
				LoggerDTO.getLoggerPassedData().setShortName(exitNames[NAME]);
				LoggerDTO.getLoggerPassedData().setFullName(exitNames[FULL_NAME]);
				LoggerDTO.getLoggerPassedData().setHashingProvider(hashingProvider);
				Logger.sendLogMessage(13,invocationType,null,getClassName(handle,method),getMethodName(handle,method),1,null);
			}
		}
	}
	
	public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Object returnValue) throws Exception {
		doPostInvoke(handle, method, arguments);		
		return returnValue;
	}

	/**
	 * Called when the method ends with an exception, so that exit also pops the stack and is
	 * reported like a normal return.
	 */
	public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Throwable cause) throws Exception {
		doPostInvoke(handle, method, arguments);		
	}


}
