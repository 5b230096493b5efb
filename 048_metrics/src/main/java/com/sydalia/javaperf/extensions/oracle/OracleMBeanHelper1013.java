/*
 * Opens one JMX connection over RMI with a user and password and keeps it in a static field that
 * every other method reads, so getMBeanServer has to run before any of them. The query methods
 * list MBean names by their j2eeType key property. getAttribute logs any failure to the trace and
 * returns null.
 */
package com.sydalia.javaperf.extensions.oracle;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Static holder of the JMX connection to the monitored Oracle application server (10.1.3):
 * getMBeanServer must run first, the other methods use the connection it opened.
 */
public class OracleMBeanHelper1013 {

	private static final Trace trace = Trace.getInstance(OracleMBeanHelper1013.class);

	/**
	 * Shared by all methods. It is null before the first getMBeanServer call and is replaced by
	 * each later call.
	 */
	private static MBeanServerConnection server;

	public static MBeanServerConnection getMBeanServer(String user, String password, String hostname, int port) throws Exception {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + hostname + ":" + port + "/jmxrmi");
		Map env = new HashMap();
		// The JMX remote API takes credentials as a two-element String array, user first and then
		// password.
		env.put(JMXConnector.CREDENTIALS, new String[] {user, password});
		server = JMXConnectorFactory.connect(url, env).getMBeanServerConnection();
		return server;
	}

	public static Object getAttribute(ObjectName mbean, String attribute) {
		try {
			// A failure, such as an unknown MBean or attribute, is logged at ERROR and returned as
			// null, so a caller cannot tell it from an attribute whose value is null.
			return server.getAttribute(mbean, attribute);
		} catch (Exception e) {
			trace.log(TraceLevel.ERROR, "getAttribute failed for " + mbean + " " + attribute, e);
			return null;
		}
	}

	public static MBeanInfo getMBeanInfo(ObjectName mbean) throws Exception {
		return server.getMBeanInfo(mbean);
	}

	/**
	 * returns the MBeans whose j2eeType key property equals the given type
	 */
	public static Set getMBeans(String type) throws Exception {
		Set beans = new HashSet();
		for (Iterator iter = getAllMBeans().iterator(); iter.hasNext();) {
			ObjectName name = (ObjectName) iter.next();
			// getAllMBeans has already dropped names without j2eeType. The type argument must not
			// be null.
			if (type.equals(name.getKeyProperty("j2eeType"))) {
				beans.add(name);
			}
		}
		return beans;
	}

	/**
	 * returns all MBeans that have a j2eeType key property
	 */
	public static Set getAllMBeans() throws Exception {
		Set beans = new HashSet();
		// A null name and a null query ask the server for every registered MBean name; the filter
		// below then keeps those that have a j2eeType key.
		for (Iterator iter = server.queryNames(null, null).iterator(); iter.hasNext();) {
			ObjectName name = (ObjectName) iter.next();
			if (name.getKeyProperty("j2eeType") != null) {
				beans.add(name);
			}
		}
		return beans;
	}
}
