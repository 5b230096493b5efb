/*
 * Tracks which portlet is running on each thread around an intercepted method. preinvoke reads the
 * name reflectively from the second argument, as getPortletSettings().getName(), and pushes it on
 * a per-thread stack. When the name is not blank, it sends a log message. Either postinvoke
 * overload pops the latest name on the same thread and sends the matching message, so entries and
 * exits nest like calls. Names are stored once in a shared table, and messages carry the stored
 * string.
 */
package com.sydalia.portal.org.apache.jetspeed.portlet.portletconfig;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTraceLevel;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.runtime.MetricsClassHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Stack;

public class ExtractPortletNameAspect extends AbstractMethodAspect {
	
	/**
	 * The class is resolved through classForName and cached in portletNameAspectClass, which is
	 * still null while this initializer runs, so the lookup happens once.
	 */
	private static final BootstrapTrace trace = BootstrapTrace.getInstance(ExtractPortletNameAspect.portletNameAspectClass == null ? (ExtractPortletNameAspect.portletNameAspectClass = classForName("com.sydalia.portal.org.apache.jetspeed.portlet.portletconfig.ExtractPortletNameAspect")) : ExtractPortletNameAspect.portletNameAspectClass);
	
	/**
	 * Holds the first value stored for each name; writes go through setValue under its lock, while
	 * reads are unlocked Hashtable calls.
	 */
	private static Hashtable lookup = new Hashtable();
	
	private static final String EMPTY_STRING = " ";

	

	private static final String INVOCATION_TYPE = "Portlet";

	/**
	 * ThreadLocal stack of portlet names.
	 */
	private static PortletNameStack portletNameStack = new PortletNameStack();

	/**
	 * initialValue gives every thread its own Stack, so nested portlet calls on one thread never
	 * see another thread's names.
	 */
	private static class PortletNameStack extends ThreadLocal {

		/**
		 * Initializes the PortletNameStack.
		 */
		public Object initialValue() {
			return new Stack();
		}

		/**
		 * Pushes a PortletName onto the stack identified by this thread.
		 * 
		 * @param portletName
		 *            portlet name
		 */
		public void push(String portletName) {
			((Stack) get()).push(portletName);
		}

		/**
		 * Pops a PortletName off the stack identified by this thread, if one
		 * exists.
		 * 
		 * @return a PortletName, or null if the stack is empty
		 */
		public String pop() {
			Stack s = (Stack) get();
			// Returns null on an empty stack instead of letting Stack throw EmptyStackException;
			// both postinvoke methods test for null.
			if (!s.empty()) {
				return (String) ((Stack) get()).pop();
			}
			return null;
		}

		public String toString() {
			return get().toString();
		}
	}

	
	public void preinvoke(MetricsClassHandle classHandle,
			int methodSignatureID, Object[] args) throws Exception {
		try {
			String portletName = "";
			// The request is taken from the second argument; a shorter array throws, lands in the
			// Throwable catch, and nothing is pushed.
			Object portletRequest = args[1];
			Object portletSettings = null;

			if (portletRequest != null) {

				Class portletRequestClass = portletRequest.getClass();
				Method getPortletSettingsMethod = null;
				getPortletSettingsMethod = portletRequestClass.getMethod(
						"getPortletSettings", null);
				if (getPortletSettingsMethod != null) {
					portletSettings = getPortletSettingsMethod.invoke(
							portletRequest, null);
				}

				if (portletSettings != null) {
					Class portletSettingsClass = portletSettings.getClass();

					Method getNameMethod = null;
					getNameMethod = portletSettingsClass.getMethod("getName",
							null);
					if (getNameMethod != null) {
						portletName = (String) getNameMethod.invoke(
								portletSettings, null);
						if (trace.isBootstrapTraceLevelEnabled(BootstrapTraceLevel.DEBUG)) {
							trace.log(BootstrapTraceLevel.DEBUG, this, "portletName", portletName);
						}
						// Key and value are the same name; only the first call for a name stores
						// it.
						setValue(portletName, portletName);
					}
				}

			}
			
			// Even an empty name is pushed, so each successful preinvoke leaves one entry for a
			// later pop.
			portletNameStack.push(portletName);
			if (portletName.trim().length() > 0) {				
				// Differs from the postinvoke messages only in the integer argument, 0 here and 1
				// there.
				Logger.sendLogMessage(6,
						INVOCATION_TYPE, null, getValue(portletName), EMPTY_STRING, 0,
						null);		
				
			}
		} catch (NoSuchMethodException nsme) {
			
				trace.log(BootstrapTraceLevel.ERROR, this, "java.lang.NoSuchMethodException", nsme);

			nsme.printStackTrace();
		} catch (IllegalAccessException iae) {
			
				trace.log(BootstrapTraceLevel.ERROR, this, "java.lang.IllegalAccessException", iae);			

			iae.printStackTrace();
		} catch (InvocationTargetException ite) {
			
				trace.log(BootstrapTraceLevel.ERROR, this, "java.lang.reflect.InvocationTargetException", ite);
			ite.printStackTrace();
		} catch (Throwable ignored) {
			
				trace.log(BootstrapTraceLevel.ERROR, this, "ignored", ignored);

			ignored.printStackTrace();
		}
	}

	
	public void postinvoke(MetricsClassHandle classHandle,
			int methodSignatureID, Object[] args, Throwable exception)
			throws Exception {
		// Pops whether or not the call threw, so the entry pushed by preinvoke is removed either
		// way.
		String portletName = portletNameStack.pop();		
		if (portletName != null && portletName.trim().length() > 0) {
			Logger
					.sendLogMessage(6,
							INVOCATION_TYPE, null, getValue(portletName),
					EMPTY_STRING, 1, null);
		}
		
	}

	public Object postinvoke(MetricsClassHandle classHandle,
			int methodSignatureID, Object[] args, Object resultReturn)
			throws Exception {
		String portletName = portletNameStack.pop();		
		if (portletName != null && portletName.trim().length() > 0) {
			Logger
					.sendLogMessage(6,
							INVOCATION_TYPE, null, getValue(portletName),
					EMPTY_STRING, 1, null);
		}
		
		// The result is passed back unchanged.
		return resultReturn;
	}
	

	protected static void setValue(String key, String value) {
		synchronized (lookup) {
			// Duplicate keys are ignored, so the first stored string stays the one getValue
			// returns.
			if (!lookup.containsKey(key)) {
				lookup.put(key, value);
			}
		}
	}

	protected static String getValue(String key) {
		return (String) lookup.get(key);
	}

	static Class portletNameAspectClass;

	/**
	 * A missing class becomes a NoClassDefFoundError carrying the original cause, and
	 * rethrowUnchecked lets it escape without a checked declaration.
	 */
	static Class classForName( String name ) {
			try {
				try {
					return Class.forName( name );
				} catch( ClassNotFoundException cnfe ) {
					throw (NoClassDefFoundError) new NoClassDefFoundError().initCause( cnfe );
				}
			} catch (Throwable t) {throw rethrowUnchecked( t );}
	}

	/**
	 * The cast to T is erased at runtime, so the original throwable propagates unchanged; the
	 * return type lets callers write throw before the call.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
	{
			throw (T) t;
	}



	
}
