package com.sydalia.javaperf.log;

import com.sydalia.javaperf.plugin.AbstractPlugIn;
import com.sydalia.javaperf.plugin.PlugInManager;

import java.io.IOException;

/**
 * The interface towards the JAVA-part of the logging of METHOD calls and their
 * timings.
 */
public abstract class LogPlugIn extends AbstractPlugIn {

	/** Plugin Instance **/
	private static LogPlugIn instance;

	/** Get Plugin Instance **/
	public static LogPlugIn getInstance() {
		// Lazy lookup without locking; concurrent first callers may each query the manager, but
		// all of them store the same registered plugin.
		if (instance == null) {
			instance = (LogPlugIn) PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.log");
		}
		return instance;
	}

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	LogPlugIn() {
	}

	/**
	 * Opens an RMI connection to the given JVM; connection failures surface as IOException.
	 */
	public abstract void startRMIJVMConnection(String host, String jvm, int port) throws IOException;

	/**
	 * Return the JNI interface for sending the Logging infos to the Collector of
	 * the platform agent.
	 * 
	 * @return The JNI stub.
	 */
	public abstract LogJNI0 getLogJNI0();
	
	/**
	 * Return the JNI interface of the platform metrics agent.
	 * 
	 * @return The JNI stub.
	 */
	public abstract PlatformMetricsAgentJNI0 getPlatformMetricsAgentJNI0();


	public abstract JVMNamingService getJVMNamingService();

	
	public abstract String getCollectorHost();
	
	
	
	public abstract int getCollectorPort();
	
	
	/**
	 * Interval at which aggregated data is sent, in whatever unit the implementation uses.
	 */
	public abstract long getAggInterval();
	
	
	public abstract String getVendor(); 
	
}
