/*
 * Intercepts outgoing WebLogic RMI calls and reads, by reflection, the target class, method and
 * remote object identity from private fields of the request objects in args[0] and args[1].
 * preinvoke tries handleT3Protocol first and handleIIOPProtocol only when T3 does not match. Each
 * handler appends to keyBuf and sets className and methodName as side effects. A matched call
 * outside the weblogic and javax.management packages is logged as an RMI client begin event and
 * its class and method are pushed on rmiCMStack. When coloring is enabled, the outgoing color is
 * also stored in the WebLogic work context map under keyBuf.
 */
package com.sydalia.javaperf.aop.wls.rmi;

import com.sydalia.javaperf.aop.plugin.AbstractMethodAspect;
import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerDTO;
import com.sydalia.javaperf.runtime.MetricsClassHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Field;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.workarea.PrimitiveContextFactory;
import weblogic.workarea.WorkContext;
import weblogic.workarea.WorkContextMap;

/**
 * Extracts information on outgoing Weblogic RMI calls (T3 and IIOP)
 * needed for SmartLink propagation.
 */
public class ExtractRMIClientInfoAspect extends AbstractMethodAspect
{

	/**
	 * Resolved through class$ on first use and cached in the static field declared at the end of
	 * the class.
	 */
	private static final Trace trace = Trace.getInstance(ExtractRMIClientInfoAspect.class$com$precise$javaperf$aop$wls$rmi$ExtractRMIClientInfoAspect == null ? (ExtractRMIClientInfoAspect.class$com$precise$javaperf$aop$wls$rmi$ExtractRMIClientInfoAspect = class$("com.sydalia.javaperf.aop.wls.rmi.ExtractRMIClientInfoAspect")) : ExtractRMIClientInfoAspect.class$com$precise$javaperf$aop$wls$rmi$ExtractRMIClientInfoAspect);
	
	private static final String           RMI_INVOCATION_TYPE    = "RMI";

	/**
	 * Static, so pushes from every instance of this aspect go to the same stack.
	 */
	public static RmiCMStack rmiCMStack = new RmiCMStack();

	/**
	 * Per-instance state is overwritten on every call; preinvoke is synchronized so concurrent
	 * calls through one instance do not mix key, class and method values.
	 */
	public StringBuffer keyBuf = new StringBuffer();
	public String methodName = "";
	public String className = "";
	
	public ExtractRMIClientInfoAspect() {
	}
	
	@Override
	public synchronized void preinvoke(MetricsClassHandle classHandle, int methodId, Object[] args) throws Exception {
		
		// A fresh buffer is needed on each call because the handlers only append; reusing it would
		// concatenate keys from earlier calls.
		keyBuf = new StringBuffer();
		boolean objectsParsed = false;
		
		try {
			// The T3 check runs first, and IIOP is tried only when T3 returns false. Both handlers
			// catch their own reflection errors and return false, so the outer catch sees mostly
			// unexpected failures.
			if (handleT3Protocol(args[0], args[1])) {
				objectsParsed = true;
			}
			else if (handleIIOPProtocol(args[0], args[1])) {
				objectsParsed = true;
			}
		}
		catch (Exception e) {
			trace.log(TraceLevel.ERROR, this, "Exception in preinvoke", e);
			e.printStackTrace();
		}
				
		// We do not want to log these packages
		if (className.startsWith("weblogic") || className.startsWith("javax.management")) {
			// The filter runs after parsing because className is only filled in by a successful
			// handler.
			objectsParsed = false;
		}

		if (objectsParsed) {
			try {
				// Marks this call as a node-connectivity exit point before the client begin event
				// is sent.
				LoggerDTO.getLoggerPassedData().setConnectivityIndication(Logger.NODE_CONNECTIVITY_EXIT_POINT);
				Logger.sendLogMessage(Logger.MESSAGE_TYPE_RMI_CLIENT, RMI_INVOCATION_TYPE, null, className, methodName, Logger.BEGIN_LOG_EVENT, null);
				
				String[] cmData = {className, methodName};
				rmiCMStack.push(cmData);
				
				// SMARTLINK PROPOGATION
				if (SmartlinkManager.isColoringEnabled()) {
					String color = Logger.getOutgoingColor();
					trace.log(TraceLevel.DEBUG, this, "key = " + keyBuf);
					trace.log(TraceLevel.DEBUG, this, "color = " + color);
					
					// Look up the WebLogic work context map to carry the color with the call
					Context context = new InitialContext();
					WorkContextMap map = (WorkContextMap) context.lookup("java:comp/WorkContextMap");

					// The color string is wrapped as a WorkContext so it can be stored in the map.
					WorkContext stringContext = PrimitiveContextFactory.create(color);
		
					String key = keyBuf.toString();
	
					// Only a non-empty key is stored; with an empty key the color is not
					// propagated and only a trace line is written.
					if (key != null && key.length() > 0)
						map.put(key, stringContext, 212);
					else
						trace.log(TraceLevel.DEBUG, this, "Exception in preinvoke key = " + key);
				}
			}
			catch (Exception e) {
				// A failure in logging, the JNDI lookup or the map put is traced at DEBUG level
				// and does not reach the intercepted call.
				trace.log(TraceLevel.DEBUG, this, "Exception in preinvoke key = " + keyBuf, e);
			}
		} // end if parsed 
	}

	public void postinvoke(MetricsClassHandle classHandle, int methodId, Object[] args, Throwable t) throws Exception {
	}

	public Object postinvoke(MetricsClassHandle classHandle, int methodId, Object[] args, Object returnVal) throws Exception {
		return returnVal;
	}	
	
	/**
	 * Matches only when the second argument's class is weblogic.rjvm.BasicOutboundRequest. The key
	 * is the source host, the oid and the method name joined by colons: a header source of
	 * 'A:7001', oid 42 and method 'doWork' give 'A:42:doWork'. Returns true only after className
	 * and methodName are set, and any reflection failure is traced and yields false.
	 */
	public boolean handleT3Protocol(Object obj_brr, Object obj_bor) {
			
		String[] src = {" ", " ", " "};
		boolean rc = false;
		
		try {
			if (obj_brr != null && obj_bor != null) {
				
				if (obj_bor.getClass().getName().equals("weblogic.rjvm.BasicOutboundRequest")) {
		
				// start with brr
				Class brrClass = obj_brr.getClass();
				Class clazz = brrClass.getSuperclass();
			
				// Walks up the hierarchy from the runtime class until brrClass is
				// weblogic.rmi.internal.BasicRemoteRef, where oid is read. If that class is never
				// reached, brrClass ends at Object, getDeclaredField throws, and the method
				// returns false.
				while (clazz != null && !brrClass.getName().equals("weblogic.rmi.internal.BasicRemoteRef") ) {
					brrClass = clazz;
					clazz = clazz.getSuperclass();
				}

				Field field = brrClass.getDeclaredField("oid");
				field.setAccessible(true);
				String oid = field.get(obj_brr).toString();
				trace.log(TraceLevel.DEBUG, "@@@ T3: oid -> " + oid);
			
				// now process bor
				Class borClass = obj_bor.getClass();
				Field msgAbrField = borClass.getDeclaredField("request");
				msgAbrField.setAccessible(true);
				Object obj_msgAbr = msgAbrField.get(obj_bor);
			
				if (obj_msgAbr != null) {
					
					Class hdrClass = obj_msgAbr.getClass();
					Field hdrField = hdrClass.getDeclaredField("header");
					hdrField.setAccessible(true);
					Object obj_hdrField = hdrField.get(obj_msgAbr);
				
					if (obj_hdrField != null) {
						Class jvmmClass = obj_hdrField.getClass();
						Field srcField = jvmmClass.getDeclaredField("src");
						srcField.setAccessible(true);
						Object obj_srcField = srcField.get(obj_hdrField);
					
						if (obj_srcField != null) {
							// Only the text before the first colon of the source is kept in the
							// key.
							src = obj_srcField.toString().split(":");
							keyBuf.append(src[0]);
							trace.log(TraceLevel.DEBUG, "@@@ T3: src[0] -> " + src[0]);
						}
						else {
							// With a null source, the key gets '::' before the ':' and oid
							// appended next, giving for example ':::42:doWork'.
							keyBuf.append("::");
						}
					}
					keyBuf.append(":" + oid);
										
					Field mdField = hdrClass.getDeclaredField("md");
					mdField.setAccessible(true);
					Object obj_mdField = mdField.get(obj_msgAbr);
				
					clazz = obj_mdField.getClass();
					Field declaringClass = clazz.getDeclaredField("declaringClass");
					declaringClass.setAccessible(true);
					Object obj_declaringClass = declaringClass.get(obj_mdField);
				
					if (obj_declaringClass != null) {
						// The text is split on spaces and the second token is kept, so 'interface
						// com.x.Foo' gives 'com.x.Foo'. Text without a space throws here and the
						// call counts as unmatched.
						String[] impl = obj_declaringClass.toString().split(" ");
						className = impl[1];
						trace.log(TraceLevel.DEBUG, "@@@ T3: className -> " + className);
					
						// The method name is the descriptor's text up to the first '(', so
						// 'doWork(int)' gives 'doWork'.
						String[] tmpMethodName = mdField.get(obj_msgAbr).toString().split("\\(");
						methodName = tmpMethodName[0];						
						keyBuf.append(":" + methodName);
						trace.log(TraceLevel.DEBUG, "@@@ T3: methodName -> " + methodName);
						
						rc = true;
					}			
				}							
			}				
		}
		}
		catch (Exception e) {
			trace.log(TraceLevel.ERROR, this, "Exception in preinvoke", e);
		}	
		return rc;
	}
	
	/**
	 * Matches only when the second argument's class is weblogic.iiop.OutboundRequestImpl. The key
	 * is the identity read through the ior, iopProfile and key fields, then the oid and method
	 * name, such as 'srv1:42:doWork'. A null link in the ior chain leaves identity or oid empty
	 * instead of failing, but a null md or implClass still returns false.
	 */
	public boolean handleIIOPProtocol(Object irfObject, Object iioObject) {
		boolean rc = false;
		
		try {
			if (irfObject != null && iioObject != null) {

				if (iioObject.getClass().getName().equals("weblogic.iiop.OutboundRequestImpl")) {
					String oid = "";
					String identityStr = "";
					
					Class irfClass = irfObject.getClass();
					Field iorField = irfClass.getDeclaredField("ior");
					iorField.setAccessible(true);
					Object iorObject = iorField.get(irfObject);
				
					if (iorObject != null) {						
						Class iorClass = iorObject.getClass();
						Field iopProfileField = iorClass.getDeclaredField("iopProfile");
						iopProfileField.setAccessible(true);
						Object iopProfileObject = iopProfileField.get(iorObject);
						
						if (iopProfileObject != null) {
							Class iopProfileClass = iopProfileObject.getClass();
							Field keyField = iopProfileClass.getDeclaredField("key");
							keyField.setAccessible(true);
							Object keyObject = keyField.get(iopProfileObject);
						
							if (keyObject != null) {
								Class keyClass = keyObject.getClass();
								Field oidField = keyClass.getDeclaredField("oid");
								oidField.setAccessible(true);
								oid = oidField.get(keyObject).toString();
								trace.log(TraceLevel.DEBUG, "@@@ IIOP: oid -> " + oid);

								Field identityField = keyClass.getDeclaredField("identity");
								identityField.setAccessible(true);
								Object identityObject = identityField.get(keyObject);
								
								if (identityObject != null) {
									Class identityClass = identityObject.getClass();
									Field identity2Field = identityClass.getDeclaredField("identity");
									identity2Field.setAccessible(true);
									identityStr = identity2Field.get(identityObject).toString();
									trace.log(TraceLevel.DEBUG, "@@@ IIOP: identityStr -> " + identityStr);	
								}
							}	
						}
					}
					// Appended even when the chain above stopped early, so with neither identity
					// nor oid found the key becomes '::doWork'.
					keyBuf.append(identityStr);
					keyBuf.append(":" + oid);
					
					
					Class clazz = iioObject.getClass();
					Field mdField = clazz.getDeclaredField("md");
					mdField.setAccessible(true);
					Object obj_mdField = mdField.get(iioObject);
					
					clazz = obj_mdField.getClass();
					Field implClass = clazz.getDeclaredField("implClass");
					implClass.setAccessible(true);
					Object obj_implClass = implClass.get(obj_mdField);
					
					if (obj_implClass != null) {
						// Same parsing as the T3 path: the second space-separated token of the
						// implClass text becomes className.
						String[] impl = obj_implClass.toString().split(" ");
						className = impl[1];
						trace.log(TraceLevel.DEBUG, "@@@ IIOP: className -> " + className);
						
						String[] tmpMethodName = mdField.get(iioObject).toString().split("\\(");
						methodName = tmpMethodName[0];						
						keyBuf.append(":" + methodName);	
						trace.log(TraceLevel.DEBUG, "@@@ IIOP: methodName -> " + methodName);
						
						rc = true;
					}		
				}
			}	
		}
		catch (Exception e) {
			trace.log(TraceLevel.ERROR, this, "Exception in handleIIOPProtocol", e);
		}
		return rc;
	}
	
	// Resolves a class by name for the cached class reference above
	static Class class$(String s) {
		try {
			return Class.forName(s);
		}
		catch (ClassNotFoundException cause) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(cause);
		}
	}
	
	static Class class$com$precise$javaperf$aop$wls$rmi$ExtractRMIClientInfoAspect;
}
