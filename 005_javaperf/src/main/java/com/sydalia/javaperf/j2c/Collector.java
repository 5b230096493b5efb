package com.sydalia.javaperf.j2c;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.bootstrap.lib.trace.BootstrapTrace;
import com.sydalia.javaperf.plugin.PlugInManager;
import com.sydalia.javaperf.trace.LatentBootstrapTraceHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Interface to the module that initializes the collector and to the actual collector
 * implementation.
 */
public abstract class Collector {
    
	/**
	 * Filled in through setInstance, which the j2c plug-in is expected to call while getPlugIn
	 * loads it.
	 */
	private static Collector instance;
	
	static {
		// Initialize the other trace handler
		BootstrapTrace.setBootstrapTraceHandler(LatentBootstrapTraceHandler.getInstance());
	}

	/**
	 * Returns the instance of the real collector, loading the j2c plug-in if no
	 * instance has been set yet.
	 */
	public static Collector getInstance() {
		// Locking on the class means only one caller triggers the plug-in load; getInstance can
		// still return null if loading does not call setInstance.
		synchronized(Collector.class) {
			if (instance == null) {
				PlugInManager.getInstance().getPlugIn("com.sydalia.javaperf.j2c");
			}
			return instance;
		}
	}
	
	public static void setInstance(Collector instance) {
		// Not synchronized, so the assignment is not guarded by the lock that getInstance takes.
		Collector.instance = instance;
	}
	    
	/**
	 * Constructor for the Collector object
	 */
	protected Collector() {
		asynchronousCallByJvmId = new HashMap();
	}

	public String getJ2EEHomeDir() {
		return BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
	}
	
	public String getCollectorMode() {
    	String mode = BootstrapProperties.getInstance().getProperty("j2c.mode");
		
		// A missing or blank property falls back to "j2c".
		if ((mode == null) || (mode.trim().length() == 0)) {
			mode = "j2c";
		}
		
		return mode;    	
	}
	
	private static void startCollector(String[] args) throws Exception {
		
		getInstance().startCollector0(args);
	}
    
	protected abstract void startCollector0(String[] args) throws Exception;

	public static void listen() throws Exception {
		getInstance().listen0();
	}
	
	protected abstract void listen0() throws Exception;

	public static boolean startConnection(String connectionId, IConnectionContext connectionContext, boolean isEncryptionRequested) throws Exception {
		return getInstance().startConnection0(connectionId, connectionContext, isEncryptionRequested);
	}
	
	protected abstract boolean startConnection0(String connectionId, IConnectionContext connectionContext, boolean isEncryptionRequested) throws Exception;

	public static void runConnection(IConnectionContext connectionContext) throws Exception {
		getInstance().runConnection0(connectionContext);
	}
	
	protected abstract void runConnection0(IConnectionContext connectionContext) throws Exception;

	public static void stopConnection(IConnectionContext connectionContext) throws Exception {
		getInstance().stopConnection0(connectionContext);
	}
	
	protected abstract void stopConnection0(IConnectionContext connectionContext) throws Exception;

	
	protected static native int getCollectorStatus0();	

	protected static native int getConnectionType0(long connectionId);

	protected static native String getConnectionJVMID0(long connectionId);

	protected static native int readConnection0(long connectionId, byte[] buffer, int offset, int length) throws IOException;

	protected static native void writeConnection0(long connectionId, byte[] buffer, int offset, int length) throws IOException;
	
	/** 
	 * 	Sends a message to the specified logger
	 */
	protected abstract void sendLoggerCommand(String jvmID, Object message);	

	public abstract void sendJvmConnectedMsg(String jvmID);	

	public abstract void sendJvmDisconnectedMsg(String jvmID);	

	public abstract Iterator getJVMIDs();	

	public abstract boolean isJVMConnected(String jvmID);	

	/** 
	 * 	Turns the logger on or off
	 */
	public abstract void setLoggerEnabled(String jvmID, boolean enabled) throws IOException;	

	/** 
	 * 	Turns the logger on or off
	 */
	public abstract void setAloggerEnabled(String jvmID, boolean enabled) throws IOException;	

	/** 
	 * 	Starts heatseeker collection for the specified jvm
	 */
	public abstract void startHeatseekerCollection(String jvmID) throws IOException;	

	/** 
	 * 	Stops heatseeker collection for the specified jvm
	 */
	public abstract void stopHeatseekerCollection(String jvmID) throws IOException;	

	/** 
	 * 	Cancels heatseeker collection for the specified jvm
	 */
	public abstract void cancelHeatseekerCollection(String jvmID) throws IOException;	

	public abstract void applyAdaptiveInstrumentation(String jvmID) throws Exception;	

	public abstract void applyInstrumentation(String jvmID, String newIxp) throws Exception;	
	
	/** 
	 * 	Retrieves Metrics from all types from a certain JVM
	 */
	public List getAllMetrics(String jvmID, Object jvmName) {
		AsynchronousCall asynchronousCall = new AsynchronousCall("getAllMetrics");
		asynchronousCall.addParameter(jvmName);
		// Blocks for up to five minutes waiting for the logger's reply.
		sendAsynchronousCall(jvmID, asynchronousCall);		
		if (asynchronousCall.isInError()) {
			throw new RuntimeException(asynchronousCall.getErrorMessage());
		}
		// The results list is filled by the thread that completes the call; it is empty when the
		// reply carried no results.
		return asynchronousCall.getResults();
	}

	/**
	 * Holds at most one pending call per JVM id; a second call for the same id replaces the first,
	 * and the first then ends only by timing out.
	 */
	protected Map asynchronousCallByJvmId;
	
	public AsynchronousCall removeAsynchronousCall(String jvmId) {
		// Removes and returns the pending call, or null if none is pending; the caller that
		// completes it must notify on the returned object.
		synchronized(asynchronousCallByJvmId) {
			AsynchronousCall asynchronousCall = (AsynchronousCall)asynchronousCallByJvmId.get(jvmId);
			asynchronousCallByJvmId.remove(jvmId);
			return asynchronousCall;
		}
	}
	
	protected void sendAsynchronousCall(String jvmID, AsynchronousCall asynchronousCall) {
		synchronized(asynchronousCallByJvmId) {
			// The call is registered before the command is sent so that a fast reply can find it.
			asynchronousCallByJvmId.put(jvmID, asynchronousCall);
		}
		
		// Send command to logger
		sendLoggerCommand(jvmID, "r\n");

		synchronized(asynchronousCall){
			try {
				// The wait is 300000 ms, which is five minutes. If the reply has already arrived
				// and set executed before this point, the wait is skipped.
				if (!asynchronousCall.isExecuted()) {
					asynchronousCall.wait(300000);
				}
				// A wakeup without executionComplete, by timeout or spurious, is reported as a
				// timeout.
				if (!asynchronousCall.isExecuted()) {			
					asynchronousCall.setErrorMessage("Timeout");
				}
			}
			catch (InterruptedException ie) {
				asynchronousCall.setErrorMessage("InterruptedException");
			}
			catch (Throwable ex) {
				asynchronousCall.setErrorMessage(ex.getMessage());
			}
		}		
		
	}	
	
	public abstract void shutdown() throws Exception;
	
	public static void main(String[] args) throws Exception {
		// Starts the collector, then hands the thread to listen.
		startCollector(args);
		Collector.listen();
	}	

	public abstract J2CJNI0 getJ2CJNI0();	

	public abstract void verifyLicensePeriodically() throws Exception;	
	
}
