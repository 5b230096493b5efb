/*
 * Injects a handler into JAX-WS handler chains by running around the instrumented getBinding,
 * getHandlerChain and setHandlerChain methods. Every call goes through doInject. It builds the
 * chain helper once by reflection and picks the chain from the return value or the arguments,
 * according to method name and phase. It then asks the subclass whether the binding qualifies and
 * whether the chain was already handled, and inserts the handler from getHandler. The chain is
 * marked only when insertion reports success. A per-thread flag blocks re-entry meanwhile, and the
 * instrumented call's return value is handed back unchanged.
 */
package com.sydalia.javaperf.aop.jaxws;

import com.sydalia.javaperf.aop.J2EEHandlerChain;
import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

@SuppressWarnings({ "rawtypes" })
public abstract class HandlerChainAspect extends AbstractMethodAspect {
	private static final String SET_HANDLER_CHAIN = "setHandlerChain";
	private static final String GET_HANDLER_CHAIN = "getHandlerChain";
	private static final String GET_BINDING = "getBinding";
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(HandlerChainAspect.handlerChainAspectClass == null
			? (HandlerChainAspect.handlerChainAspectClass = classForName("com.sydalia.javaperf.aop.jaxws.HandlerChainAspect"))
			: HandlerChainAspect.handlerChainAspectClass);
	// Built lazily by the first doInject. It stays null if construction failed, which turns every
	// later call into a pass-through.
	protected J2EEHandlerChain jhc = null;
	// Set before the first build attempt, so a failing build is tried only once per aspect
	// instance.
	private boolean createdJHC = false;

	// guards against re-entering the injection from the handler chain calls it makes itself
	private static ThreadLocal stopRecursive = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return Boolean.FALSE;
		}
	};

	private void buildHandlerChain() {
		try {
			// The implementation is resolved by name at run time, so this class has no direct link
			// to it or to the javax.xml.ws types it uses.
			Class cls = Class.forName("com.sydalia.javaperf.aop.jaxws.J2EEHandlerChainImpl");
			jhc = (J2EEHandlerChain) cls.newInstance();
		} catch (Throwable e) {
			trace.log(BootstrapTraceLevel.ERROR, "Error creating J2EEHandlerChainImpl", e);
		}
	}

	public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments) throws Exception {
		doInject(handle, method, arguments, null, true);
	}

	// A call that ended with an exception gets no injection.
	public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Throwable cause)
			throws Exception {
		// NOP
	}

	public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments, Object returnValue)
			throws Exception {
		return doInject(handle, method, arguments, returnValue, false);
	}

	private Object doInject(MetricsClassHandle handle, int method, Object[] arguments, Object returnValue,
			boolean inPreInvoke) {
		// Returns at once when the same thread is already inside doInject, so the getBinding
		// or getHandlerChain calls that injection triggers are not instrumented again; this
		// return leaves the outer call's flag set.
		if (((Boolean) stopRecursive.get()).equals(Boolean.TRUE))
			return returnValue;
		try {
			stopRecursive.set(Boolean.TRUE);
			if (jhc == null && !createdJHC) {
				createdJHC = true;
				buildHandlerChain();
			}

			if (jhc == null)
				return returnValue;
			boolean injected = false;
			Object handlerChain = null;

			// figure out the name of the instrumented method; if the name
			// and invocation phase match then instrument...
			String methodName = handle.getInstrumentedClassInstanceHandle().getMethodName(method);

			// After getBinding, the return value is the Binding itself. So here the binding
			// object, not a list, is what gets checked and recorded as handled.
			if ((!inPreInvoke) && (methodName.equals(GET_BINDING))) {
				handlerChain = returnValue;
				if (!addedToChain(handlerChain)) {
					if (appliesToBinding(returnValue)) {
						injected = jhc.addHandlerToBinding(handlerChain, getHandler());
					}

				}

			} else if ((!inPreInvoke) && (methodName.equals(GET_HANDLER_CHAIN))) {
				handlerChain = returnValue;
				// After getHandlerChain, the returned list is the chain and arguments[0] is the
				// object tested as the binding.
				if ((!addedToChain(handlerChain)) && (appliesToBinding(arguments[0]))) {
					injected = jhc.handlerChainInsert(handlerChain, getHandler());
				}
			} else if ((inPreInvoke) && (methodName.equals(SET_HANDLER_CHAIN))) {
				// Before setHandlerChain runs, arguments[1] is the incoming chain and arguments[0]
				// the binding. The handler therefore goes into the list before that list is
				// installed.
				handlerChain = arguments[1];
				if ((!addedToChain(handlerChain)) && (appliesToBinding(arguments[0])))
					injected = jhc.handlerChainInsert(handlerChain, getHandler());

			}
			// A failed insertion leaves the chain unmarked, so it is tried again on its next
			// instrumented call.
			if ((injected) && (handlerChain != null))
				markAdded(handlerChain);
		} catch (Exception e) {
			System.err.println(new StringBuffer().append("ServerHandlerChainAspect: exception in preinvoke : ")
					.append(e).toString());
		} finally {
			// Cleared on every return once the flag is set, including the early ones, so the flag
			// cannot stick for the thread.
			stopRecursive.set(Boolean.FALSE);
		}
		return returnValue;
	}

	protected abstract Object getHandler();

	protected abstract boolean appliesToBinding(Object paramObject);

	protected abstract boolean addedToChain(Object paramObject);

	protected abstract void markAdded(Object paramObject);

	static Class handlerChainAspectClass;

	// A ClassNotFoundException is wrapped in NoClassDefFoundError, and any failure is rethrown
	// unchecked through sneakyThrow. Callers such as the static trace initializer therefore need
	// no throws clause.
	static Class classForName(String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError().initCause(e);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// The cast to the type parameter lets the compiler accept throwing any Throwable without
	// declaring it. The RuntimeException return type only lets callers write throw
	// sneakyThrow(...).
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
