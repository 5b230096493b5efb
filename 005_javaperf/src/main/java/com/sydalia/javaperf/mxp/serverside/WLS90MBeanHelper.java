/*
 * Looks up a JMX MBean server connection through JNDI, then uses it to find MBeans by a key
 * property and to read their attributes. getMBeanServerConnection must run first, because it
 * stores the connection in a static field that the other methods read; before that call they throw
 * NullPointerException. Lookups that find nothing return null rather than an empty set.
 */
package com.sydalia.javaperf.mxp.serverside;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * This file contains the logic to query data from MBeans
 */
public class WLS90MBeanHelper
{
    private static final Trace trace = Trace.getInstance(WLS90MBeanHelper.class);
    
    /**
     * Shared by all callers and replaced on each call to getMBeanServerConnection.
     */
    private static MBeanServerConnection mbeanServerConnection;
    private static final ObjectName service;

    static 
    {
	try 
	{
	    service = new ObjectName("weblogic:Name=RuntimeService");
	} 
	catch (MalformedObjectNameException e) {
	    // The name is fixed, so the checked exception is turned into an AssertionError, which
	    // makes class initialization fail.
	    throw new AssertionError(e.getMessage());
	}
    }

    public static MBeanServerConnection getMBeanServerConnection( String user,
						   String password,
						   boolean authenticate) throws Exception {
	trace.log( TraceLevel.VERBOSE, "enter", new Object[] {"getMBeanServerConnection()"} );
	InitialContext ctx;
	Hashtable props = new Hashtable();
	// With authentication, the user and password go into the JNDI environment together with the
	// remote provider package; otherwise a default context is used. Both paths look up the same
	// runtime name.
	if ( authenticate ) {
	    props.put(Context.SECURITY_PRINCIPAL,    user);
	    props.put(Context.SECURITY_CREDENTIALS,  password);
	    props.put("jmx.remote.protocol.provider.pkgs", "weblogic.management.remote");
	    ctx = new InitialContext(props);
	    mbeanServerConnection = (MBeanServerConnection) ctx.lookup("java:comp/jmx/runtime");
	}
	else
	{
	    ctx = new InitialContext();
	    mbeanServerConnection = (MBeanServerConnection) ctx.lookup("java:comp/jmx/runtime");
	}

	trace.log( TraceLevel.INFO, "Connected to MBean Server" );
	return mbeanServerConnection;
    }


    public static Set getMBeans(String type) throws Exception
    {
	return getMBeans(type,"Type");
    }

    public static Set getMBeans(String type, String key) throws Exception {
	trace.log( TraceLevel.VERBOSE, "enter", new Object[] {"getMBeans(type)", type} );
	trace.log( TraceLevel.VERBOSE, "getMBeans: " + key );
	// With the default key "Type" and a type of "ServerRuntime", this builds the pattern
	// "*:Type=ServerRuntime,*", which matches names in any domain that carry that property
	// alongside any others.
	ObjectName objectName = new ObjectName("*:"+key+"="+type+",*");
	Set mbeans = mbeanServerConnection.queryNames( objectName, null );
	if( mbeans == null || mbeans.size() < 1 ) {
	    // fall back to scanning every MBean for the key property
	    trace.log( TraceLevel.VERBOSE, "@@@ Inside if(mbeans == null || mbeans.size() < 1)" );
	    mbeans = new HashSet();
	    // When the pattern query finds nothing, every registered name is read, and a name is kept
	    // only when its key property equals the type exactly.
	    Set allMBeans = getAllMBeans();
	    Iterator iter = allMBeans.iterator();
	    ObjectName on;
	    String mbeanType;
	    while(iter != null && iter.hasNext()) {
		on = (ObjectName)iter.next();
		mbeanType = on.getKeyProperty(key);
		if(mbeanType != null) {
		    if(type.equals(mbeanType)) {
			mbeans.add(on);
		    }
		}
	    }

	    // Null comes back only when this scan also finds nothing, so callers must check for it.
	    if( mbeans == null || mbeans.size() < 1 ) {
		return null;
	    }
	}
	return mbeans;
    }

    public static Set getAllMBeans() throws Exception {
	trace.log( TraceLevel.VERBOSE, "enter", new Object[] {"getAllMBeans()"} );
	Set allMBeans = mbeanServerConnection.queryNames( null, null );

	if( allMBeans == null || allMBeans.size() < 1 ) {
	    return null;
	}
	return allMBeans;
    }

    public static Object getAttribute(ObjectName mbean, String attribute) {
	trace.log( TraceLevel.VERBOSE, "enter", new Object[] {"getAttribute(mbean, attribute)", mbean, attribute});
	Object value = null;
	try {
	    // Any failure, such as a missing attribute or a lost connection, is logged at debug level
	    // and yields null. A null result therefore cannot be told apart from an attribute whose
	    // value is null.
	    value = mbeanServerConnection.getAttribute(mbean, attribute);
	}
	catch(Throwable t) {
	    trace.log( TraceLevel.DEBUG, "Failed to get attribute " + attribute + " for MBean " + mbean, t );
	}
	return value;
    }
}
