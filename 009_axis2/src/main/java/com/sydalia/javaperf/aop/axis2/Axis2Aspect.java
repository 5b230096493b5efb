package com.sydalia.javaperf.aop.axis2;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Stack;

/**
 * The SOAP axis2 Aspect.
 */

public class Axis2Aspect extends AbstractMethodAspect {
	private static final int MESSAGE_CONTEXT_ARGUMENT = 1;

	private static final Trace trace = Trace.getInstance(Axis2Aspect.class);

	public static final String URN_PREFIX = "urn";

	public static final char COLON_DELIMITER = ':';

	/**
	 * Per-thread stack pairing each preinvoke with its postinvoke; nested calls on one thread push
	 * and pop in LIFO order, so every preinvoke must push exactly one entry.
	 */
	public static ThreadLocal callStack = new ThreadLocal() {
		protected synchronized Object initialValue() {
			return new Stack();
		}
	};

	public void preinvoke(MetricsClassHandle handle, int method, Object[] arguments)
			throws Exception {
		String serviceFullName = null;
		String className = getClassName(handle, method);
		String methodName = getMethodName(handle, method);

    // Only a second argument whose runtime class is exactly the Axis2 MessageContext marks a
    // client-side exit point; subclasses do not match because the class name is compared as a
    // string.
    if ((arguments.length >= 2) && (arguments[MESSAGE_CONTEXT_ARGUMENT] != null)
        && arguments[MESSAGE_CONTEXT_ARGUMENT].getClass().getName().equals("org.apache.axis2.context.MessageContext")) {
      LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
      serviceFullName = handleJAXWSAxis2Client(arguments[MESSAGE_CONTEXT_ARGUMENT], className, methodName);
      LoggerDTO.getLoggerPassedData().setFullName(serviceFullName);
      ((Stack) callStack.get()).push(serviceFullName);
    } else {
      ((Stack) callStack.get()).push(null);
    }

		// send pre invoke log
		Logger.sendLogMessage(13, "Web Service", null, className,
				methodName,
				0, null);

    // Injecting color only in case it's a client side invocation(serviceFullName!=null), the caller wants
    // to inject AND there is a color to inject.
    if ((serviceFullName != null) && SmartlinkManager.isColoringEnabled()) {
      injectColor(arguments[MESSAGE_CONTEXT_ARGUMENT]);
    }
	}

	/**
	 * Both postinvoke variants end in the same pop, so the stack stays balanced whether the call
	 * returned or threw.
	 */
	public void postinvoke(MetricsClassHandle handle, int method, Object[] arguments,
			Throwable cause) throws Exception {
		doPostInvoke(handle, method);
	}

	public Object postinvoke(MetricsClassHandle handle, int method, Object[] arguments,
        Object returnValue) throws Exception {
		doPostInvoke(handle, method);
    // The return value is passed through unchanged.
    return returnValue;
  }

	private void doPostInvoke(MetricsClassHandle handle, int method) {
		String className = getClassName(handle, method);
		String methodName = getMethodName(handle, method);
		// Pops the entry pushed by the matching preinvoke; a null entry means it was not a client
		// call, so the full name set by a nested call is left as is.
		String serviceFullName = (String) ((Stack)callStack.get()).pop();
		if(serviceFullName!=null){
		    LoggerDTO.getLoggerPassedData().setFullName(serviceFullName);
		}
		// send post invoke log
		Logger.sendLogMessage(13, "Web Service", null, className,
				methodName,1, null);
	}

	
	/**
	 * Builds the full service name of a client side Axis2 invocation from its
	 * soap action.
	 * 
	 * @param ctx
	 *            the message context
	 * @param className
	 *            the name of the class with initiated the invocation
	 * @param methodName
	 *            the name of the method with initiated the invocation
	 * @return the name in the format "service.action", or null on failure
	 */
	public static String handleJAXWSAxis2Client(Object ctx, String className,
			String methodName) {
		Method method_getSoapAction;
		String SLheader = "", fullSoapAction = "";

		trace.log(TraceLevel.VERBOSE,
				"@@@ Inside Logger handleJAXWSAxis2Client ");

		try {
			if (ctx == null) {
				return null;
			}
			// get the object class
			Class currCL = ctx.getClass();

			// get the soap action
			method_getSoapAction = currCL.getMethod("getSoapAction", null);
			fullSoapAction = (String) method_getSoapAction.invoke(ctx, null);

			// Falls back to the operation's output action, then to the operation's own soap
			// action; an empty string counts as missing at each step.
			if (fullSoapAction == null || "".equals(fullSoapAction)) {
				Method method_getAxisOperation = currCL.getMethod(
						"getAxisOperation", null);
				Object axisOperation = method_getAxisOperation
						.invoke(ctx, null);

				// A null axisOperation throws here and lands in the outer catch, so the method
				// returns null.
				Method method_getOutputAction = axisOperation.getClass()
						.getMethod("getOutputAction", null);
				fullSoapAction = (String) method_getOutputAction.invoke(
						axisOperation, null);
				if (fullSoapAction == null || "".equals(fullSoapAction)) {
					// trying to get the soap action again from the operation
					method_getSoapAction = axisOperation.getClass().getMethod(
							"getSoapAction", null);
					fullSoapAction = (String) method_getSoapAction.invoke(
							axisOperation, null);
				}
			}

			// default to the probed class and method names
			
			String serviceName = className;
			String actionName = methodName;
			
			// Class and method names stay as the result when parsing fails or the format is not
			// recognized.
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "FullSoapAction: "
						+ fullSoapAction);
			}

			// A null fullSoapAction throws here and is caught below, keeping the defaults.
			try {
				// first look for regular URL action
				int index = fullSoapAction.lastIndexOf('/');
				if (index != -1) {
					if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
						trace.log(TraceLevel.DEBUG,
								"Handling the regular URL action");
					}
					// get the service name
					serviceName = fullSoapAction.substring(0, index);
					// cut the address prefix since it also can contain the
					// interface name

					int namespaceIndex = serviceName.lastIndexOf('/');
					// Put the namespace extracted from the service name in
					// braces before the service name
					serviceName = "{" + serviceName.substring(0, namespaceIndex + 1)
							+ "}" + serviceName.substring(namespaceIndex + 1, serviceName.length());
						

					// get the operation name
					actionName = fullSoapAction.substring(index + 1);

					// strip the "Request"/"Response" suffix from the
					// operation name
					if (actionName.endsWith("Request")) {
						actionName = actionName.substring(0, actionName.length()
								- "Request".length());
					} else if (actionName.endsWith("Response")) {
						actionName = actionName.substring(0, actionName.length()
								- "Response".length());
					}
				} else {
					// look for the URN format
					index = fullSoapAction.lastIndexOf(COLON_DELIMITER);
					// Example: "urn:ns:Svc:op" gives service "Svc" and action "op"; a URN with
					// only one colon keeps the defaults.
					if ((index != -1)
							&& (fullSoapAction.toLowerCase()
									.startsWith(URN_PREFIX))) {
						if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
							trace.log(TraceLevel.DEBUG,
									"Handling the URN action");
						}
						// update the method name to be the last suffix of the
						// full action
						String tmpActionName = fullSoapAction.substring(index+1);
						
						// get the service name
						String tmpServiceName = fullSoapAction.substring(0, index);				

						// the service name is the last colon separated part
						// before the action
						index = tmpServiceName.lastIndexOf(COLON_DELIMITER);
						if (index != -1) {
							tmpServiceName = tmpServiceName.substring(index + 1);
							serviceName = tmpServiceName;
							actionName = tmpActionName;
						} else {
							trace.log(TraceLevel.DEBUG,
								"Unexpected format of URN action name, could not retrieve the service name. Leaving the default service/action names.");
						}
					} else {
						// If the action format does not follow any of the 2
						// supported formats then we use the class and method
						// name of the probe as service/action.
						trace.log(TraceLevel.DEBUG,
							"Unexpected format of the action name. Leaving the default service/action names.");
					}
				}
			} catch (Throwable t) {
				// If we get the exception in parsing then we use the class
				// and method name of the probe as service/action.
				trace.log(TraceLevel.WARNING,
						"Unexpected error in parsing the full soap action "
								+ fullSoapAction + ". Leaving the default service/action names.");
			}

			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "Set service name = " + serviceName
						+ ", action name = " + actionName);
			}

			// The result takes the form "service.action" and is never null on this path.
			return serviceName + "." + actionName;

		} catch (Throwable th) {
			StringBuffer detailsMsgSbf = new StringBuffer(
					"Logger.handleJAXWSAxis2Client()");
			detailsMsgSbf.append(" getSoapAction = ").append(fullSoapAction)
					.append(" Smartlink Header = ").append(SLheader);

			
			trace.log(TraceLevel.DEBUG, "@@@ got exception in handleJAXWSAxis2Client:", th);
			trace
					.log(TraceLevel.DEBUG, detailsMsgSbf.toString());
		}
		// Reached only when reflection or the fallback lookup failed.
		return null;
	}

	private static void injectColor(Object ctx) {
		Method method_getProperty, method_setProperty;
		Constructor intArgsConstructor;
		ArrayList headers;

		try {
			// get the current coloring header
			String SLheader = Logger.getOutgoingColor();
			// With no outgoing color there is nothing to inject, and the context is left
			// untouched.
			if (SLheader == null)
				return;
			// handle the object
			Class currCL = ctx.getClass();
			method_getProperty = currCL.getMethod("getProperty",
					new Class[] { String.class });
			String propertyName = "HTTP_HEADERS";
			Object headersObj = method_getProperty.invoke(ctx,
					new Object[] { propertyName });
			if (headersObj != null) {
				// An existing header list gets a commons-httpclient Header added to it; a Map gets
				// a plain string entry. Any other type is left alone.
				if (headersObj instanceof ArrayList) {
					headers = (ArrayList) headersObj;
					// The Header class is loaded through the context's own class loader because
					// the agent's loader may not see it.
					Class headerClass = currCL.getClassLoader().loadClass(
							"org.apache.commons.httpclient.Header");
					Class[] intArgsClass = new Class[] { String.class,
							String.class };
					Object[] intArgs = new Object[] {
							Logger.SMARTLINK_COLOR_HEADER, SLheader };
					intArgsConstructor = headerClass
							.getConstructor(intArgsClass);
					Object headerClassInstance = intArgsConstructor
							.newInstance(intArgs);
					headers.add(headerClassInstance);
				} else if (headersObj instanceof Map) {
					Map headersMap = (Map) headersObj;
					headersMap.put(Logger.SMARTLINK_COLOR_HEADER, SLheader);
				}
			} else {
				// instantiate the array
				headers = new ArrayList();
				Class headerClass = currCL.getClassLoader().loadClass(
						"org.apache.commons.httpclient.Header");

				Class[] intArgsClass = new Class[] { String.class, String.class };
				Object[] intArgs = new Object[] {
						Logger.SMARTLINK_COLOR_HEADER, SLheader };

				intArgsConstructor = headerClass.getConstructor(intArgsClass);
				Object headerClassInstance = intArgsConstructor
						.newInstance(intArgs);
				headers.add(headerClassInstance);
				method_setProperty = currCL.getMethod("setProperty",
						new Class[] { String.class, Object.class });
				Object headersValue = headers;
				method_setProperty.invoke(ctx, new Object[] { propertyName,
						headersValue });

			}

		}

		catch (Throwable t) {
			// Failures are logged and swallowed, so the invocation goes ahead without color.
			trace.log(TraceLevel.ERROR, "Error while injecting Axis2 color", t);
		}

	}

}
