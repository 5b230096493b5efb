package com.sydalia.javaperf.util;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.integration.runtime.IntegrationClassLoaderListener;
import com.sydalia.javaperf.integration.runtime.J2EEClassLoader;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.Method;

/**
  * SslUtil utility providing simple access to SSL Smartlink API methods.
  */

public class SslUtil {
	
	private static Class producerClass = null;
	private static Object producerObj = null;
	private static Method getInstanceIdMethod = null;
	private static Method getInstanceRealNameMethod = null;
	private static String instanceName = null;
	
	/**
	 * The buffer is replaced, not cleared, by getSmartlinkData; volatile makes the new reference
	 * visible to other threads.
	 */
	private static volatile StringBuffer smartlinkData = new StringBuffer();
    
    /** trace for this class. */
    public static final Trace trace = Trace.getInstance(SslUtil.class);
    
 
    static {
    	// Loading is deferred until the integration class loaders exist, since the Smartlink
    	// classes are reached through them.
    	J2EEClassLoader.addIntegrationClassLoaderListener(new IntegrationClassLoaderListener() {
    		public void classLoadersAvailable() {
    			loadI3smartlinkSslUtil(); 
    		}
    	});
    }
    
    private static void loadI3smartlinkSslUtil() {
    	try {
    		J2EEClassLoader classLoader = J2EEClassLoader.getInstance();
    		
    		Class factoryThinClass = classLoader.loadClass("com.sydalia.shared.util.thin.FactoryThin");	    	    	
	    	// Obtains the producer by reflection, passing the product code and the precise.home
	    	// and jvm.name properties.
	    	Method getProducerMethod = factoryThinClass.getDeclaredMethod("getProducer", new Class[] { String.class, String.class, String.class });
	    	producerObj = getProducerMethod.invoke(factoryThinClass, new Object[] {"JE", 
	    																		   BootstrapProperties.getInstance().getProperty("precise.home"),
	    																		   BootstrapProperties.getInstance().getProperty("jvm.name")});
	    	producerClass = classLoader.loadClass("com.sydalia.shared.util.thin.InterfaceThinProducer");
	    	getInstanceIdMethod =  producerClass.getDeclaredMethod("getInstanceId", null);
	    	try {
	    		getInstanceRealNameMethod = producerClass.getDeclaredMethod("getInstanceRealName", null);
	    	} catch (NoSuchMethodException noRealName) {
	    		// A producer without real names leaves getInstanceRealName to return the id it is given.
	    		trace.log(TraceLevel.DEBUG, "The Smartlink producer gives no instance real name.");
	    	}
    	} catch (Throwable unexpected) {
    		// A failure leaves producerObj and getInstanceIdMethod null, so getInstanceId later
    		// returns null.
    		trace.log(TraceLevel.WARNING, "Failed to load Smartlink SSL API-s.", unexpected);
    		
    		unexpected.printStackTrace();
    	}   	
    }

    /**
     * Tells whether the Smartlink uses Smartlink SSL mode.
     * @return always true.
     */
    public static Boolean isSmartlingUsedSslMode() {
        return new Boolean(true);
    }

    /**
     * Adds a row to the internal queue, which is used when sending the rows to the next Smartlink process.
     * @param type The row type (not used).
     * @param typeVersion The row type version (not used).
     * @param row to be sent to the next Smartlink process. 
     */
    public static void addRowForNextSend(String type, String typeVersion, String row) {
        // Each row is newline terminated, so the queued data is one row per line.
        smartlinkData.append(row + '\n');
    }

    /**
     * Gets the queued Smartlink rows and starts a new queue. 
     * @return - the queued Smartlink rows.
     */
    public static String getSmartlinkData() {
        // Swap and return are not atomic, so a row added between the two steps can go into the
        // swapped-out buffer after it has been read, or into the new one.
        StringBuffer toReturn = smartlinkData;
        smartlinkData = new StringBuffer();
        return toReturn.toString();
    }

    /**
     * Gets the instance_id of the process from the Smartlink producer. 
     * @return - the instance id of the process. 
     *         - 'null' in case instance_id  was not obtained.
     */
    public static String getInstanceId() {
    	try {
    		// Before the class loaders are available the method is still null; the resulting
    		// exception is caught and null returned.
    		Object id = getInstanceIdMethod.invoke(producerObj, null);
    			return id != null ? id.toString() : null;
    	} catch (Throwable unexpected) {
    		unexpected.printStackTrace();
    		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG))
    			trace.log(TraceLevel.DEBUG, "Failed to retrieve SSL Smartlink instanceId, returning null by default", unexpected );
    		return null;
    	}
    }

    /**
     * Gets the real name of the instance from the Smartlink producer.
     * @param instanceId the name to return when the producer gives none.
     * @return the real name, or instanceId.
     */
    public static String getInstanceRealName(String instanceId) {
        try {
            // The first non-null name is cached for the life of the class. A null result is not
            // cached, so the next call asks the producer again.
            if (instanceName != null) return instanceName;
            instanceName = (String) getInstanceRealNameMethod.invoke(producerObj, null);
            if (instanceName == null) return instanceId;
            return instanceName;
        } catch (Throwable t) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Failed to retrieve SSL Smartlink instance real name, returning the instance id", t);
            }
        }

        return instanceId;
    }
}
