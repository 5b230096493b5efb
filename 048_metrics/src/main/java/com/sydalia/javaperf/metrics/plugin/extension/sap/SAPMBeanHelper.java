package com.sydalia.javaperf.metrics.plugin.extension.sap;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sap.jmx.remote.JmxConnectionFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.naming.InitialContext;

/**
 * This is a SAP specific MBeanServer helper class.  It has methods for retrieving
 * SAP's MBeanServer.  It also manages a cache for the retrieved MBean object names.
 * 
 */
public class SAPMBeanHelper{

    /**
     * Trace reference
     */
    protected static Trace trace = Trace.getInstance(SAPMBeanHelper.class);
    
    /**
     * This MBeanServerConnection is for SAP remote agent
     */
    protected static MBeanServerConnection mbeanServerConnection = null;
    
    /**
     * This MBeanServer is for SAP in process agent
     */
    protected static MBeanServer mbeanServer = null;
    
    /**
     * All the MBeans retrieved from MBeanServer
     */
    protected static Set allMBeans = null;

	/**
	 * All mBeans by type
	 * This is a map of maps. The key of the outer map is the J2EE type for SAP MBeans,
	 * and the value is another map. For the inner map, the key is the metric name
	 * derived from the ObjectName such as httpprovider.default.info, the value is a List of
	 * ObjectNames, representing the MBeans that belong to this group. 
	 * Given an MBean from the top level, it is easy to retrieve its group name as described above
	 */
	protected static Hashtable mBeansByType = new Hashtable();
	
    /**
     * Get the SAP MBeanServer object 
     * 
     * @return The SAP MBeanServer
     * @throws Exception
     */
    public static MBeanServer getMBeanServer() throws Exception {
		InitialContext initCtx = new InitialContext();
		// Each call does a fresh JNDI lookup and overwrites the cached in-process server, which
		// then takes priority over any remote connection in queryAllMBeans and the attribute
		// readers.
		mbeanServer = (MBeanServer) initCtx.lookup("jmx");
		return mbeanServer;
    }
    
    
    /**
     * Get a remote connection to the SAP MBeanServer 
     * 
     * @return The SAP MBeanServerConnection
     * @throws Exception
     */
    public static MBeanServerConnection getMBeanServerConnection(String user, String password, String host, int port) 
    throws Exception {
    	Properties props = new Properties();
      	props.setProperty("java.naming.factory.initial", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        props.setProperty("java.naming.security.principal", user);
        props.setProperty("java.naming.security.credentials", password);
        props.setProperty("java.naming.provider.url", host + ":"+ port);
      	// Replaces any earlier connection; it is only used while mbeanServer is null, because the
      	// in-process server always wins.
      	mbeanServerConnection =  JmxConnectionFactory.getMBeanServerConnection("service:jmx:com.sap.engine.services.jmx.connector.p4:", props);
		return mbeanServerConnection;
    }
    
    /**
     * For SAP, JavaPerf makes an assumption that the MBeans for each set of monitors 
     * are grouped together as explained in the grouping by type of mBeansByType.
     * The assumption is valid in the case when the metric has subcategory
     * such as httpprovider.default.info. The assumption may not be valid when 
     * the MBean is top level such as EnqLock, IGS Manager, Installed ACL Engines, etc.
     * 
     * Implement the assumption to look up by the group for the given metric name   
     * 
     * @param j2eeType	J2EE type
     * @param metricName	String metric name
     * @return		SAPMBeanWrapper with the ObjectNames for the matching MBeans, or null if none found
     */
     public static SAPMBeanWrapper getMBeans(String j2eeType, String metricName) {
     	ArrayList list = null;
     	SAPMBeanWrapper sapMBeanWrapper = null;
    	try{
	     	// The cache is rebuilt only when it is null or empty, so a server that returns no
	     	// MBeans is queried again on every call.
	     	if(allMBeans == null || allMBeans.size() < 1){
	    		queryAllMBeans();
	    		if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
	    			dumpMBeansCache(); 
	    		}
	    	}
	    	
	    	Hashtable groups = (Hashtable)mBeansByType.get(j2eeType);

	    	if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
				trace.log(TraceLevel.DIAGNOSTIC,"looking for group for" + j2eeType);
	    	}
	    	if( groups != null) {
	    		if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
					trace.log(TraceLevel.DIAGNOSTIC,"looking for mbeans for " + metricName);
	    		}
                // An exact match on the canonical metric name is tried first and gives a non-group
                // wrapper.
                list = (ArrayList) groups.get(metricName);
                if(list == null){
                	// look up by group
                	String group = "";
                	// For "httpprovider.default.info" this gives the group "httpprovider.default".
                	// A name with no dot, or a leading dot only, falls back to the empty group
                	// key.
                	int end = metricName.lastIndexOf('.');
                	if(end > 0){
                		group = metricName.substring(0, end);
                	}
                	list = (ArrayList) groups.get(group);
	                if(list == null){
		    			trace.log(TraceLevel.WARNING,"MBean List is still null at group level " + group);
		    		} else {
		    			// True marks that the list belongs to the whole group, not to the exact
		    			// metric.
		    			sapMBeanWrapper = new SAPMBeanWrapper(true, list);
		    		}
                }else{
    	    		sapMBeanWrapper = new SAPMBeanWrapper(false, list);
                }
	    	} else {
	    		trace.log(TraceLevel.WARNING," Did not find any MBeans for "+ j2eeType + "");
	    	}
    	}catch(Exception ex){
    		// Failures are logged and swallowed, so callers see null, the same result as when
    		// nothing matches.
    		trace.log(TraceLevel.ERROR," Error in creating the MBeans Cache ", ex);
    	}
    	return sapMBeanWrapper;
    }
	
     /**
      *  Get All MBeans 
      * 
      * @return	Set
      */
    public static Set getAllMBeans() {
    	try{
			if(allMBeans == null || allMBeans.size() < 1){
	    		queryAllMBeans();
	    		if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
	    			dumpMBeansCache(); 
	    		}
	    	}
    	}catch(Throwable th){
    		trace.log(TraceLevel.ERROR," Error in getting all MBeans ", th);
    	}
    	// This may still be null when neither server is set or the query failed.
    	return allMBeans;
    }
    
    /**
     *  Get All MBeans by type
     * 
     * @return	Hashtable
     */
   public static Hashtable getAllMBeansByType() {
   	try{
			if(allMBeans == null || allMBeans.size() < 1){
	    		queryAllMBeans();
	    		if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
	    			dumpMBeansCache(); 
	    		}
	    	}
   	}catch(Throwable th){
   		trace.log(TraceLevel.ERROR," Error in getting all MBeans ", th);
   	}
   	// After destroy this returns null, because resetState drops the table itself.
   	return mBeansByType;
   }

    /**
     * This retrieves all MBeans from MBeanServer, and then caches them
     *
     */
    public static void queryAllMBeans() throws Exception {
    	// Both caches are cleared before querying, so a failed query leaves them empty, and the
    	// next getter call retries.
    	mBeansByType.clear();
    	allMBeans = null;
    	if( mbeanServer != null ) {
    		allMBeans = mbeanServer.queryNames(null, null);
    	} else {
    		if( mbeanServerConnection == null){
    			// With no server at all, allMBeans stays null and the type table stays empty.
    			return;
    		}
    		allMBeans = mbeanServerConnection.queryNames(null, null);
    	}
 		Iterator iter = allMBeans.iterator();
 		
		String metricName= "";
 		ArrayList ONames = null;
 		Hashtable mBeansByGroup = null;
 		
		while( iter.hasNext()){
			ObjectName on = (ObjectName)iter.next();
			if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
	 			trace.log(TraceLevel.DIAGNOSTIC, "ON is : " + on);
			}
			String name = on.getKeyProperty("name");
			if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
				trace.log(TraceLevel.DIAGNOSTIC, "name: " + name);
			}
			// MBeans without a "name" key cannot be given a metric name and are skipped.
			if( name == null ) {
				continue;
			}
			
			name = name.trim();

			//fetch metricName from name
			metricName = getMetricName(name);
			if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
				trace.log(TraceLevel.DIAGNOSTIC, "metricName: " + metricName);
			}
			
			//fetch type
			String j2eeType = on.getKeyProperty("j2eeType");
			
			if(trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
				trace.log(TraceLevel.DIAGNOSTIC, "j2eeType: " + j2eeType);
			}
			// MBeans without a j2eeType, and LVLogType MBeans in any letter case, are never
			// cached.
			if ( j2eeType == null || j2eeType.equalsIgnoreCase("LVLogType") )
			{
				continue;
			}
			
			// ONames and mBeansByGroup carry over between iterations, so both branches must assign
			// them before the puts below.
			if(mBeansByType.containsKey(j2eeType)){
				mBeansByGroup = (Hashtable)mBeansByType.get(j2eeType);
				if( mBeansByGroup.containsKey(metricName) ) {
					ONames = (ArrayList)mBeansByGroup.get(metricName);
				} else {
					ONames = new ArrayList();
				}
			}
			else {
				ONames = new ArrayList();
				mBeansByGroup = new Hashtable();
			}
	 			
	 		ONames.add(on);
	 		// The put is repeated for existing entries too, so new lists and new inner tables are
	 		// stored in the same step.
	 		mBeansByGroup.put(metricName, ONames);
	 		mBeansByType.put(j2eeType, mBeansByGroup);
	 		
		}
 	}

	/**
	 * This method logs the contents of the cache at diagnostic level
	 */
	protected static void dumpMBeansCache() {
		
		Enumeration keys = mBeansByType.keys(); 
		while( keys.hasMoreElements()){ 
			String key = (String)keys.nextElement(); 
			trace.log(TraceLevel.DIAGNOSTIC, key); 
			Hashtable metrics = (Hashtable)mBeansByType.get(key);
			Enumeration metrickeys = metrics.keys();
			while ( metrickeys.hasMoreElements() ) {
				String metric = (String) metrickeys.nextElement();
				trace.log(TraceLevel.DIAGNOSTIC,"     " + metric); 
				ArrayList onames = (ArrayList)metrics.get(metric);
				Iterator iter = onames.iterator();  
				while (iter.hasNext()) {
			 		ObjectName on = (ObjectName)iter.next();
			 		trace.log(TraceLevel.DIAGNOSTIC,"          " +  on.getCanonicalName());
				}
			}
		}
	}
	
    
	
	/**
	 * This method destroys the internal structures in the helper
	 */
	public static void destroy() {
		resetState();
	}

	/**
	 * This method reset state of the class. Called from destroy method
	 */
	protected static void resetState() {
		mbeanServerConnection = null;
		mbeanServer = null;
		allMBeans = null;
		mBeansByType.clear();
		// Once this is null, any getter or queryAllMBeans call throws a NullPointerException.
		// getMBeans and the getters catch it and log it, but the table is never rebuilt.
		mBeansByType = null;
		
	}
	
	/**
	 * This method retrieves metricName from a given name
	 *
	 * @param name		String name
	 * 
	 * @return	    String metric name
	 */
	protected static String getMetricName(String name) {
		int startIndex = 0;
		String metricName = "";
		// A name quoted as "/root/... skips the quote and the slash. Other names start at index 0.
		if (name.startsWith("\"/" ) ) {
			startIndex = 2;
		}
		int rootIndex = (name.indexOf("/", startIndex));
		if( rootIndex < 0) {
			// A name with no slash, or with only one segment after the root, is used as is.
			return name;
		}
		String root = name.substring(startIndex,rootIndex);
		// This finds the slash that ends the second segment. For "a/b/c/d" the root is "a" and the
		// group is "b".
		int groupIndex = (name.indexOf("/", startIndex + root.length() + 1));
		if( groupIndex < 0 ) {
			return name;
		}
		String group = name.substring(startIndex + root.length() + 1,groupIndex);
		int lastIndex = name.lastIndexOf("/");
		if( lastIndex > 0) {
			// The last segment becomes the metric. Middle segments past the group are dropped, so
			// "a/b/c/d" gives "a.b.d" and "\"/a/b/c\"" gives "a.b.c".
			metricName = name.substring( lastIndex +1 );
			if (metricName.endsWith("\"")) {
				// Removes the closing quote that pairs with the leading one.
				metricName = metricName.substring(0,metricName.length() - 1);
			}
	        String canonicalMetricName =  root +"." + group + "." + metricName;
			return canonicalMetricName;
		} else {
			return name;
		}
	
	}
	
	/**
	 * Invokes the "getValue" operation on the given MBean
	 * 
	 * @param mbean		ObjectName of the MBean
	 * @return		the value, or null if it could not be retrieved
	 */
	public static Object getAttribute(ObjectName mbean) {
		
		Object value = null;
		try {
		    if( mbeanServer != null ) {
		    	// MBeans are read through a no-argument "getValue" operation rather than an
		    	// attribute. When neither server is set, the result is null.
		    	value = mbeanServer.invoke(mbean,"getValue",null,null);
		    } else if ( mbeanServerConnection != null ) {
		    	value = mbeanServerConnection.invoke(mbean,"getValue",null,null);
		    } 
		}catch(Throwable th){
			// Failures are logged only at VERBOSE and yield null, so a failed read cannot be told
			// apart from a null value.
			trace.log(TraceLevel.VERBOSE," Error in getting the value for MBean "+mbean);
		}
		
		return value;
		
	}
	
	/**
	 * Reads the named attribute of the given MBean
	 * 
	 * @param mbean		ObjectName of the MBean
	 * @param name		attribute name
	 * @return		the attribute value, or null if it could not be retrieved
	 */
	public static Object getAttributeByName(ObjectName mbean , String name) {
		Object value = null;
		try {
		    if( mbeanServer != null ) {
		    	value = mbeanServer.getAttribute(mbean, name);
		    } else if ( mbeanServerConnection != null ) {
		    	value = mbeanServerConnection.getAttribute(mbean, name);
		    } 
		}catch (Throwable th){
			trace.log(TraceLevel.VERBOSE," Error in getting the value for MBean "+mbean);

		}
		
		return value;
	} 
	
}
