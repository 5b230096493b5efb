/*
 * Intercepts incoming WebLogic RMI invocations on the server side. preinvoke picks a T3 or IIOP
 * extractor from the class of args[2] and reads the implementation class and method from args[1].
 * It skips classes in the weblogic and javax.management packages. For other calls it builds a map
 * key from class, method, destination and oid, and reads the caller's color from the WebLogic work
 * context map when coloring is enabled. It then pushes class and method on the static rmiCMStack
 * and marks a connectivity entry point. Both postinvoke variants pop that stack on every call,
 * whether or not preinvoke pushed.
 */
package com.sydalia.javaperf.aop.wls.rmi;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextMap;

/**
 * This class extracts information on incoming Weblogic RMI (T3 and IIOP) invocations
 * for SmartLink propagation and node connectivity.
 */
public class ExtractRMIServerInfoAspect extends AbstractMethodAspect
{

	private static final Trace trace = Trace.getInstance(ExtractRMIServerInfoAspect.class$com$precise$javaperf$aop$wls$rmi$ExtractRMIServerInfoAspect == null ? (ExtractRMIServerInfoAspect.class$com$precise$javaperf$aop$wls$rmi$ExtractRMIServerInfoAspect = class$("com.sydalia.javaperf.aop.wls.rmi.ExtractRMIServerInfoAspect")) : ExtractRMIServerInfoAspect.class$com$precise$javaperf$aop$wls$rmi$ExtractRMIServerInfoAspect);
	
	private static final String           EMPTY_STRING           = " ";
	private static final String           RMI_INVOCATION_TYPE    = "RMI";

	private static RmiCMStack rmiCMStack = new RmiCMStack();
	
	private static Hashtable lookup = new Hashtable();
	
	public ExtractRMIServerInfoAspect()
	{
	}
	
	@Override
	public void preinvoke(MetricsClassHandle classHandle, int methodId, Object[] args) throws Exception {
		
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: entering preinvoke() MetricsClassHandle = " + classHandle + ", arguments = " + args);
		}

		try {
			// A new extractor is created on each call, so state an extractor caches, as the IIOP
			// one caches the object key, never carries over between calls.
			RMIServerInfoExtractor extractor = getRMIServerInfoExtractor(classHandle, methodId, args);
			String implClass = extractor.extractImplClass(args[1]);
			String methodName = extractor.extractMethodName(args[1]);
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: preinvoke() extractor = " + extractor.getClass().getName() + ", implClass = " + implClass + ", methodName = " + methodName);
			}
			// Any exception or error from extraction, the JNDI lookup or the map read is caught as
			// Throwable below, so it does not reach the intercepted call.
			if (!ignoreRmiCall(implClass, methodName)) {
				String dest = extractor.extractDestination(args[2]);
				String oid = extractor.extractOid(args[2]);
				String mapKey = extractor.buildMapKey(implClass, methodName, dest, oid);
				if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
					trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: preinvoke() dest = " + dest + ", oid = " + oid + ", mapKey = " + mapKey);
				}
				// SMARTLINK PROPOGATION
				if (SmartlinkManager.isColoringEnabled()) {
					// Cleared before the lookup, so a key with no map entry leaves the incoming
					// color null instead of holding a value set earlier.
					Logger.setIncomingColor(null);
					// Look up the WebLogic work context map that carries the caller's color
					Context context = new InitialContext();
					WorkContextMap map = (WorkContextMap) context.lookup("java:comp/WorkContextMap");
					
					WorkContext localwc = map.get(mapKey.toString());
					
					if(localwc != null){
						Logger.setIncomingColor(localwc.toString());
			   		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
							trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: preinvoke() got SmartLink color " + localwc.toString());
						}
					} else if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
						trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: preinvoke() got null color");
					}
				}
				// NODE CONNECTIVITY MAPPING

				String[] cmData = {implClass, methodName};
				// Pushed only for calls that are not ignored, while both postinvoke methods pop on
				// every call.
				rmiCMStack.push(cmData);
				LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_ENTRY_POINT);
				Logger.smartlinkClientServerIndication.set(new Integer(4));
			} else if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: preinvoke() ignoring RMI call");
			}
		}
		catch (Throwable e) {
			trace.log(TraceLevel.ERROR, this, "preinvoke ignored", e);
			e.printStackTrace();
		}
	}

	/**
	 * Filters by package prefix of the implementation class, so 'weblogic.jndi.X' is ignored and
	 * 'com.x.Foo' is kept. A null implClass throws here and is caught in preinvoke.
	 */
	synchronized boolean ignoreRmiCall(String implClass, String methodName) {
		return implClass.startsWith("weblogic") || implClass.startsWith("javax.management");
	}
				
	synchronized RMIServerInfoExtractor getRMIServerInfoExtractor(MetricsClassHandle classHandle, int methodId, Object[] args) {
		// Chosen by the runtime class name of args[2]: a name ending in MsgAbbrevInputStream
		// selects T3 and one ending in InboundRequestImpl selects IIOP. Anything else, including
		// fewer than three arguments, falls back to T3.
		if (args.length >= 3 && args[2].getClass().toString().endsWith("MsgAbbrevInputStream")) {
			return new RMIT3ServerInfoExtractor();
		}
		else if (args.length >= 3 && args[2].getClass().toString().endsWith("InboundRequestImpl")) {
			return new RMIIIOPServerInfoExtractor();
		}
		else {
			return new RMIT3ServerInfoExtractor();
		}
	}

	public void postinvoke(MetricsClassHandle classHandle, int methodId, Object[] args, Throwable t) throws Exception {
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: entering postinvoke() void");
		}
		
		// A null pop is traced as an ignored call; the popped data is not used otherwise.
		String[] cmData = rmiCMStack.pop();
		if (cmData == null && trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: postinvoke() ignoring RMI call");
		}
	}
	
	public Object postinvoke(MetricsClassHandle classHandle, int methodId, Object[] args, Object returnVal) throws Exception 
	{
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: entering postinvoke() returnValue");
		}
		
		// Same as the void variant: pop once, trace a null result, and return returnVal unchanged.
		String[] cmData = rmiCMStack.pop();
		if (cmData == null && trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
			trace.log(TraceLevel.DEBUG, "ExtractRMIServerInfoAspect: postinvoke() ignoring RMI call");
		}
		return returnVal;
	}
	
	// Resolves a class by name for the cached class reference above
	static Class class$(String s) 
	{
		try 
		{
			return Class.forName(s);
		} 
		catch (ClassNotFoundException cause) 
		{
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(cause);
		}
	}
	
	static Class class$com$precise$javaperf$aop$wls$rmi$ExtractRMIServerInfoAspect;
}
