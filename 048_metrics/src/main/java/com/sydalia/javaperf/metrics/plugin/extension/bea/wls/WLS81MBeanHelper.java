/*
 * Looks up a WebLogic MBeanHome over JNDI and serves MBean queries and attribute reads from it.
 * getMBeanHome must run first. It stores the JNDI context, the home and the loaded
 * WebLogicObjectName class in static fields that every other method reads. All callers in the JVM
 * therefore share one connection, and a later call replaces it for everyone. Both MBean queries
 * keep beans whose object name has no ServerRuntime key and, among the rest, only those bound to
 * the requested server runtime.
 */
package com.sydalia.javaperf.metrics.plugin.extension.bea.wls;

import com.sydalia.javaperf.metrics.plugin.connector.ConnectorContext;
import com.sydalia.javaperf.metrics.plugin.management.Parameters;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;

import weblogic.management.MBeanHome;
import weblogic.management.WebLogicMBean;
import weblogic.management.WebLogicObjectName;

public class WLS81MBeanHelper {
	private static final Trace trace = Trace.getInstance(WLS81MBeanHelper.class);

	/**
	 * Shared by all callers; set only by getMBeanHome and read by getTXManager.
	 */
	private static InitialContext ctx;
	private static MBeanHome mbeanHome;
	/**
	 * Loaded through the connector's class loader, so isWebLogicObjectName tests against the class
	 * that loader sees; null until getMBeanHome gets past its lookup.
	 */
	private static Class webLogicObjectNameClass;
	
	public static MBeanHome getMBeanHome(ConnectorContext context) throws Exception {
		Parameters params = context.getParameters();
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing or
		// different value leaves authentication off.
		String authenticate = params.getString("passwordRequired");
		boolean authenticateFlag = false;
		if (authenticate != null) {
			try {
				authenticateFlag = Boolean.valueOf(authenticate).booleanValue();
			} catch (Throwable ignored) {
				authenticateFlag = false;
				trace.log(
						TraceLevel.INFO,
						"Authenticate flag is invalid, App Server Metrics will not use authentication.");
			}
		}
		if (authenticateFlag) {
			String user = params.getString("username");
			if (user == null)
				throw new Exception(
						"ASM Authentication Error: username parameter is null");
			user = user.trim();
			String password = params.getString("password");
			if (password == null)
				throw new Exception(
						"ASM Authentication Error: password parameter is null");
			password = password.trim();
			String host = params.getString("host");
			if (host == null)
				throw new Exception(
						"ASM Authentication Error: host parameter is null");
			host = host.trim();
			String port = params.getString("port");
			if (port == null)
				throw new Exception(
						"ASM Authentication Error: port parameter is null");
			port = port.trim();
			try {
				Integer.parseInt(port);
			} catch (NumberFormatException nfe) {
				throw new Exception(
						"ASM Authentication Error: port parameter is not valid");
			}
			String contextFactory = params.getString("context_factory");
			if (contextFactory == null) {
				throw new Exception(
						"ASM Authentication Error: context_factory parameter is null");
			}
			contextFactory = contextFactory.trim();
	
			String url = new StringBuffer().append("t3://").append(host).append(
					":").append(port).toString();
			// The password is masked before tracing; user, host, port and factory are logged as
			// given.
			trace
					.log(TraceLevel.VERBOSE, "parameters", new Object[] { user,
							"*******", host, port, contextFactory, url });
	
			Hashtable props = new Hashtable();
			props.put(Context.PROVIDER_URL, url);
			props.put(Context.INITIAL_CONTEXT_FACTORY, contextFactory);
			props.put(Context.SECURITY_PRINCIPAL, user);
			props.put(Context.SECURITY_CREDENTIALS, password);
			trace.log(TraceLevel.VERBOSE,
					"creating InitialContext with authentication");
			ctx = new InitialContext(props);
		} else {
			//
			// create InitialContext
			//
			trace.log(TraceLevel.VERBOSE, "creating InitialContext");
			// Without authentication the context takes its settings from the JVM environment, such
			// as system properties or a jndi.properties file.
			ctx = new InitialContext();
		}

		trace.log(TraceLevel.VERBOSE, "ctx.lookup(MBeanHome.LOCAL_JNDI_NAME)");
		// ctx has already been replaced at this point; if the lookup throws, mbeanHome keeps
		// whatever value it held before.
		mbeanHome = (MBeanHome) ctx
				.lookup("weblogic.management.home.localhome");

		webLogicObjectNameClass = context.getClassLoader().loadClass("weblogic.management.WebLogicObjectName");
		
		return mbeanHome;
	}


	/**
	 * Precondition: getMBeanHome has set ctx; otherwise this fails with NullPointerException
	 * before any lookup.
	 */
	public static Object getTXManager() throws Exception {
		if (ctx == null) {
			throw new NullPointerException("No InitialContext available");
		}
		Object tx = ctx.lookup("weblogic.transaction.TransactionManager");
		return tx;
	}

	/**
	 * name is an MBean type, searched within the home's own domain. A bean whose object name lacks
	 * a ServerRuntime key is always kept. Otherwise it is kept only if that key equals
	 * localRuntimeMBeanName when that is non-null, or runtimeMBeanName when it is null. E.g. local
	 * name "s1" keeps ServerRuntime=s1 and drops ServerRuntime=s2, whatever runtimeMBeanName is.
	 */
	public static Set getMBeans(String name, String runtimeMBeanName, String localRuntimeMBeanName) {
		trace.log(TraceLevel.VERBOSE, "enter", new Object[] { "getMBeans(name)", name });
		Set wlMBeans = new HashSet();
		
		Set allMBeans = mbeanHome.getMBeansByType(name, mbeanHome.getDomainName());
		
		if (allMBeans != null && !allMBeans.isEmpty())
		{
			trace.log(TraceLevel.DIAGNOSTIC, "Found MBeans");
		}
		else {
			// A null or empty query result gives an empty set, never null.
			return wlMBeans;
		}
		
		Iterator beansIter = allMBeans.iterator();
		
		//
		// filter beans by ServerRuntime, if the mbean supports it
		//
		while (beansIter != null && beansIter.hasNext()) {
			try {
				WebLogicObjectName objectName = null;
				WebLogicMBean mbean = (WebLogicMBean) beansIter.next();

				objectName = mbean.getObjectName();
				
				String serverRuntime = objectName.getKeyProperty("ServerRuntime");
				if(serverRuntime == null)
				{
					wlMBeans.add(mbean);
					continue;
				}
				
				if(localRuntimeMBeanName != null)
				{
					if(serverRuntime.equals(localRuntimeMBeanName)) {
						wlMBeans.add(mbean);
						trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[] {
							"objectName", objectName, "ServerRuntime", serverRuntime
						});
					}
				}
				else 
				{
					if(serverRuntime.equals(runtimeMBeanName)) {
						wlMBeans.add(mbean);
						trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[] {
								"objectName", objectName, "ServerRuntime", serverRuntime
						});
					}
				}

			} catch (Exception e) {
				// A bean that fails the cast or the name lookup is logged and left out, and the
				// loop goes on with the next one.
				trace.log(TraceLevel.ERROR, "unexpected, continuing...", e);

			}
		}

		return wlMBeans;
	}

	/**
	 * Same filter as getMBeans, applied to every MBean the home reports instead of one type.
	 */
	public static Set getAllMBeans(String runtimeMBeanName, String localRuntimeMBeanName) {
		trace.log(TraceLevel.VERBOSE, "getAllMBeans()");
		Set wlMBeans = new HashSet();
		
		Set allMBeans = mbeanHome.getAllMBeans();
		
		if (allMBeans != null && !allMBeans.isEmpty())
		{
			trace.log(TraceLevel.DIAGNOSTIC, "Found MBeans");
		}
		else {
			return wlMBeans;
		}
		
		Iterator beansIter = allMBeans.iterator();
		
		//
		// filter beans by ServerRuntime, if the mbean supports it
		//
		while (beansIter != null && beansIter.hasNext()) {
			try {
				WebLogicObjectName objectName = null;
				WebLogicMBean mbean = (WebLogicMBean) beansIter.next();
				
				objectName = mbean.getObjectName();
				String serverRuntime = objectName.getKeyProperty("ServerRuntime");
				if(serverRuntime == null)
				{
					wlMBeans.add(mbean);
					continue;
				}
        
				if(localRuntimeMBeanName != null)
				{
					if(serverRuntime != null && serverRuntime.equals(localRuntimeMBeanName)) {
						wlMBeans.add(mbean);
						trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[] {
							"objectName", objectName, "ServerRuntime", serverRuntime
						});
					}
				}
				else 
				{
					if(serverRuntime != null && serverRuntime.equals(runtimeMBeanName)) {
						wlMBeans.add(mbean);
						trace.log(TraceLevel.DIAGNOSTIC, "MBean Found", new Object[] {
								"objectName", objectName, "ServerRuntime", serverRuntime
						});
					}
				}

			} catch (Exception e) {
				trace.log(TraceLevel.ERROR, "unexpected, continuing...", e);

			}
		}

		return wlMBeans;
	}
	
	/**
	 * Any exception from the read is logged and turned into null, so a null result can mean either
	 * a failed read or a null attribute.
	 */
	public static Object getAttribute(WebLogicMBean mbean, String attribute) {
		trace.log(TraceLevel.VERBOSE, "enter", new Object[] {
				"getAttribute(mbean, attribute)", mbean, attribute });
		Object value = null;
		try {
			value = mbean.getAttribute(attribute);
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "unexpected", e);

		}
		return value;
	}

	/**
	 * Unlike getMBeans, passes no domain and applies no ServerRuntime filter.
	 */
	public static Set getBeansByType(String type) {
		return mbeanHome.getMBeansByType(type);
	}

	public static boolean isWebLogicObjectName(Object objectName)
	{
		// isInstance returns false for null; the class must already have been loaded by
		// getMBeanHome.
		if(!webLogicObjectNameClass.isInstance(objectName))
			return false;
			
		return true;
	}
}
