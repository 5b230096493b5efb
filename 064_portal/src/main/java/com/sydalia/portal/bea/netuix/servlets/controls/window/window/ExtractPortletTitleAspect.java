/*
 * Method aspect that, before an intercepted call, cuts a portlet title out of the first argument's
 * toString text, replaces its spaces with underscores, and sends a start message to Logger; either
 * postinvoke variant then sends the matching end message. The title travels from preinvoke to
 * postinvoke on a per-thread stack, so nested intercepted calls on one thread pair up last-in
 * first-out. Titles are also kept in a static table shared by all threads.
 */
package com.sydalia.portal.bea.netuix.servlets.controls.window.window;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.util.Hashtable;
import java.util.Stack;

public class ExtractPortletTitleAspect extends AbstractMethodAspect {

	/**
	 * portletTitleAspectClass has no initializer, so the Class object assigned to it while trace
	 * is built is not reset when that field's declaration is reached.
	 */
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(ExtractPortletTitleAspect.portletTitleAspectClass == null ? (portletTitleAspectClass = classForName("com.sydalia.portal.bea.netuix.servlets.controls.window.window.ExtractPortletTitleAspect")) : ExtractPortletTitleAspect.portletTitleAspectClass);

	public static final String TITLE_IDENTIFIER = "title [";

	private static final String EMPTY_STRING = " ";

	private static final String INVOCATION_TYPE = "Portlet";

	private static Hashtable lookup = new Hashtable();

	private static PortletNameStack portletNameStack = new PortletNameStack();

	public void preinvoke(MetricsClassHandle metricsClassHandle, int methodID, Object[] parameter) throws Exception {

		try {
			String portletName = "";
			String portletInstanceInfo = "";
			int titleIndex = -1;
			int titleMarkerIndex = -1;

			Object portletInstance = parameter[0];
			portletInstanceInfo = portletInstance.toString();

			if (trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG))
				trace.log(BootstrapTraceLevel.DEBUG, this, "portletInstanceInfo", portletInstanceInfo);

			// The title is located between the TITLE_IDENTIFIER and a bracket:
			if (portletInstanceInfo != null) {

				// Example: for "window title [My Portlet] x" the marker is found, the next closing
				// bracket bounds the title, and the text after the seven-character marker trims to
				// "My Portlet", which becomes "My_Portlet".
				titleIndex = portletInstanceInfo.indexOf(TITLE_IDENTIFIER);

				titleMarkerIndex = portletInstanceInfo.indexOf("]", titleIndex);

				// The marker must sit after position zero and come before a closing bracket;
				// otherwise portletName stays empty and no start message is sent.
				if (titleIndex > 0 && titleMarkerIndex > 0 && titleIndex < titleMarkerIndex) {

					// The format of the title is :
					// title [<title>]
					portletName = portletInstanceInfo.substring(titleIndex + TITLE_IDENTIFIER.length(), titleMarkerIndex).trim();

					portletName = portletName.replace(' ', '_');

					setValue(portletName, portletName);

				}

			} else
				trace.log(BootstrapTraceLevel.ERROR, this, "portletInstanceInfo is null");

			// Pushed even when empty, so the pop in postinvoke still belongs to this call.
			portletNameStack.push(portletName);

			if (portletName.trim().length() > 0)
				Logger.sendLogMessage(6, INVOCATION_TYPE, null, getValue(portletName), EMPTY_STRING, 0, null);

		} catch (Throwable e) {

			trace.log(BootstrapTraceLevel.ERROR, this, "Error in extarcting portlet name", e);

			e.printStackTrace();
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
		// one kept, even when several threads store the same key.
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
			// Each thread gets its own fresh stack the first time it calls get.
			return new Stack();
		}

		public void push(String methodName) {
			((Stack) get()).push(methodName);
		}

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
			// A missing class becomes an unchecked NoClassDefFoundError that carries the original
			// exception as its cause.
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}

	static Class portletTitleAspectClass;
}
