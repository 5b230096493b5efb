/*
 * Method aspect that, before an intercepted call, gets a name from the first argument by calling
 * its public no-argument getPortletName reflectively, caches it, and sends a start message to
 * Logger; either postinvoke variant then sends the matching end message. Names pass from preinvoke
 * to postinvoke on a per-thread stack, so nested calls on one thread pair up last-in first-out.
 * Failures in preinvoke are written to the trace and not rethrown.
 */
package com.sydalia.portal.javax.portlet;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Stack;

public class ExtractGenericPortletNameAspect extends AbstractMethodAspect {

	/**
	 * Looks up this class's Class object on first use; the later field declaration has no
	 * initializer, so the value assigned here stays.
	 */
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(ExtractGenericPortletNameAspect.genericPortletNameAspectClass == null ? (genericPortletNameAspectClass = classForName("com.sydalia.portal.javax.portlet.ExtractGenericPortletNameAspect")) : ExtractGenericPortletNameAspect.genericPortletNameAspectClass);

	private static final String EMPTY_STRING = " ";

	private static final String INVOCATION_TYPE = "Portlet";

	private static Hashtable lookup = new Hashtable();

	private static PortletNameStack portletNameStack = new PortletNameStack();

	public void preinvoke(MetricsClassHandle metricsClassHandle, int methodID, Object[] parameter) throws Exception {

		try {
			String portletName = "";

			Object genericPortlet = parameter[0];

			// A null first argument leaves the name empty: the empty name is still pushed, but no
			// start message is sent.
			if (genericPortlet != null) {

				Class genericPortletClass = genericPortlet.getClass();

				Method getPortletNameMethod = null;

				// call "getPortletName" reflectively to retrieve the portlet name
				getPortletNameMethod = genericPortletClass.getMethod("getPortletName", null);

				if (getPortletNameMethod != null) {

					portletName = (String) getPortletNameMethod.invoke(genericPortlet, null);

					if (trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
						BootstrapTrace.getInstance(getClass()).log(BootstrapTraceLevel.DEBUG, this, "portletName", portletName);

					// If getPortletName returned null, Hashtable rejects the null key with a
					// NullPointerException, which the last catch writes to the trace.
					setValue(portletName, portletName);

				} // EO if

			} // EO if

			// Pushed even when empty, so each postinvoke pop lines up with this call.
			portletNameStack.push(portletName);

			if (portletName.trim().length() > 0)
				Logger.sendLogMessage(6, INVOCATION_TYPE, null, getValue(portletName), EMPTY_STRING, 0, null);

		} catch (NoSuchMethodException nsme) {

			// Every handler only writes to the trace, so preinvoke never throws; an exception
			// raised before the push leaves this thread's stack unchanged.
			trace.log(BootstrapTraceLevel.ERROR, this, "java.lang.NoSuchMethodException", nsme);

		} catch (IllegalAccessException iae) {

			trace.log(BootstrapTraceLevel.ERROR, this, "java.lang.IllegalAccessException", iae);

		} catch (InvocationTargetException ite) {

			trace.log(BootstrapTraceLevel.ERROR, this, "java.lang.reflect.InvocationTargetException", ite);
		} catch (Throwable ignored) {

			trace.log(BootstrapTraceLevel.ERROR, this, "ignored", ignored);

		}

	} // preinvoke()

	public void postinvoke(MetricsClassHandle metricsClassHandle, int methodID, Object[] parameter, Throwable throwable)
		throws Exception {

		// Null when this thread's stack is empty; a null or blank name sends no end message.
		String portletName = portletNameStack.pop();

		if (portletName != null && portletName.trim().length() > 0) {

			Logger.sendLogMessage(6, INVOCATION_TYPE, null, getValue(portletName), EMPTY_STRING, 1, null);

		}

	} // postinvoke()

	/**
	 * Same steps as the Throwable variant, but it hands the intercepted call's return value back
	 * unchanged.
	 */
	public Object postinvoke(MetricsClassHandle metricsClassHandle, int methodID, Object[] parameter, Object value)
		throws Exception {

		String portletName = portletNameStack.pop();

		if (portletName != null && portletName.trim().length() > 0) {

			Logger.sendLogMessage(6, INVOCATION_TYPE, null, getValue(portletName), EMPTY_STRING, 1, null);

		}

		return value;

	} // postinvoke()

	protected static void setValue(String key, String value) {

		// The check and the insert run under one lock, so the first value stored for a key is the
		// one kept.
		synchronized (lookup) {
			if (!lookup.containsKey(key))
				lookup.put(key, value);
		}

	} // setValue()

	protected static String getValue(String key) {

		return (String) lookup.get(key);

	} // getValue

	private static class PortletNameStack extends ThreadLocal {

		public Object initialValue() {
			return new Stack();
		}

		public void push(String portletName) {
			((Stack) get()).push(portletName);
		}

		/**
		 * Returns null rather than throwing when this thread's stack is empty.
		 */
		public String pop() {

			String methodName = null;

			Stack s = (Stack) get();

			if (!s.empty())
				methodName = (String) ((Stack) get()).pop();

			return methodName;
		}

		public String toString() {
			return (get()).toString();
		}

	}; // PortletNameStack

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}

	static Class genericPortletNameAspectClass;
}
