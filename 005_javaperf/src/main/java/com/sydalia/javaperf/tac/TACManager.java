/*
 * Administers TAC for one JVM. It decides from ConfigurationManager whether TAC is on and in which
 * modes, switches the TACGateway on or off, and passes event objects to the gateway for
 * serialization. tacEnabled and the two mode flags cache the state last applied, so enableTAC and
 * disableTAC act only on a change, and refreshTACConfig compares freshly reloaded configuration
 * against them. Method signatures accumulate in memory through addAdaptiveExclude until
 * writeAdaptiveExcludeFile writes them to the JVM directory.
 */
package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.interfaces.TACAdminInterface;
import com.sydalia.javaperf.tac.persistors.EventWriter;
import com.sydalia.javaperf.tac.persistors.TACGateway;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TACManager implements TACAdminInterface {

	private static final String FILE_NAME = "tac.heatseeker.ignore";
	/**
	 * Static, but reassigned by every constructor call with the ConfigurationManager singleton.
	 */
	private static ConfigurationManager configManager;
	private TACGateway gateway;
	private boolean tacEnabled;
   
	private boolean tacWebAppsEnabled;
       
	private boolean tacPsoftEnabled;
      
	private Trace trace;

	/**
	 * Kept in insertion order with duplicates. Nothing in this class removes entries, so each
	 * write of the exclude file includes every signature added so far.
	 */
	private List methodSignatures = new ArrayList();
   
	public TACManager() {
		// Loads the class object on first construction and caches it in the static field for later
		// instances.
		trace = Trace.getInstance(tacManagerClass == null ? (tacManagerClass = loadClass("com.sydalia.javaperf.tac.TACManager")) : tacManagerClass);
		configManager = ConfigurationManager.getInstance();
		gateway = new TACGateway();
		tacEnabled = false;
		tacPsoftEnabled = false;
		tacWebAppsEnabled = false;
	}

	/**
	 * Reports false rather than failing when there is no gateway.
	 */
	@Override
	public boolean hasPersistors() {
		boolean managerHasPersistors = false;
      
		if (gateway != null) {
			managerHasPersistors = gateway.hasPersistors();
		}
		return managerHasPersistors;
	}

	/**
	 * Synchronized, so serialize calls through one manager do not overlap. Null objects are
	 * dropped without a trace message.
	 */
	@Override
	public synchronized void writeData(Object tacObject) {
		if (gateway != null) {
			if (tacObject != null) {
				if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
					trace.log(TraceLevel.VERBOSE, "writeDatainitTACConfig: calling gateway.serialize(event)");
				}
            
				gateway.serialize(tacObject);
			}
		}
	}

	@Override
	public void enableTAC() {
		if (!tacEnabled) {
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "start enabling TAC");
			}
         
			String tacDataDirectory = configManager.getTacDomainMember().getDataDirectory();
			String jvmId = configManager.getTacDomainMember().getJvmId();
			EventWriter.cleanupDataDirectory(tacDataDirectory, jvmId);
			gateway.enableTAC();
			TACLogger.refreshConfig();
			tacPsoftEnabled = configManager.tacPeopleSoftEnabled();
			tacWebAppsEnabled = configManager.tacWebAppsEnabled();
			tacEnabled = true;
         
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "finished enabling TAC");
			}
		}
	}

	@Override
	public void disableTAC() {
		if (tacEnabled) {
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, "start disabling TAC");
			}
			
			TACLogger.refreshConfig();
			gateway.disableTAC();
			tacPsoftEnabled = configManager.tacPeopleSoftEnabled();
			tacWebAppsEnabled = configManager.tacWebAppsEnabled();
			tacEnabled = false;
         
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "finished disabling TAC");
			}
		}
	}

	@Override
	public void initTACConfig() {
		if (configManager.tacPeopleSoftEnabled() || configManager.tacWebAppsEnabled()) {
			enableTAC();
         
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "TAC has been enabled");
			}

		} else {
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "TAC has been disabled");
			}

		}
	}

	@Override
	public void refreshTACConfig() {
		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
			trace.log(TraceLevel.VERBOSE, "refreshing TAC configuration");
		}
      
		// Configuration is reloaded first so every check below reads the new values.
		configManager.reloadConfig();      
		boolean tacToBeEnabled = (configManager.tacPeopleSoftEnabled() || configManager.tacWebAppsEnabled());
      
		if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
			trace.log(TraceLevel.DIAGNOSTIC,
	            "TAC state changed from '" + tacEnabled + "' to '" + tacToBeEnabled + "'");
		}

		// Three mutually exclusive cases: turn on, turn off, or, with the on/off state unchanged,
		// pick up a mode that was off and is now on.
		if (tacToBeEnabled && !tacEnabled) {
			enableTAC();
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, "TAC has been enabled");
			}
		} else if (!tacToBeEnabled && tacEnabled) {
			disableTAC();
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
				trace.log(TraceLevel.DEBUG, "TAC has been disabled");
			}

		} else if (((!tacWebAppsEnabled && configManager.tacWebAppsEnabled()) || (!tacPsoftEnabled && configManager.tacPeopleSoftEnabled()))) {
			TACLogger.refreshConfig();
			tacPsoftEnabled = configManager.tacPeopleSoftEnabled();
			tacWebAppsEnabled = configManager.tacWebAppsEnabled();
         
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				trace.log(TraceLevel.DEBUG, "TAC has switched mode");
			}
         
			if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
				// Both flags were updated just above, so both sides of this message are derived
				// from the new configuration.
				trace.log(TraceLevel.DEBUG,
	                "TAC switched from " + (tacWebAppsEnabled ? "PeopleSoft" : "WebApps") + " to "
	                + (tacPsoftEnabled ? "PeopleSoft" : "WebApps"));
			}
		}
		
		if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)){
			trace.log(TraceLevel.VERBOSE, "finished refreshing TAC configuration");
		}
	}

	@Override
	public void addAdaptiveExclude(String fullyQualifiedMethodName) {
		if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			trace.log(TraceLevel.DEBUG, "addAdaptiveExclude " + fullyQualifiedMethodName);
		}
		
		methodSignatures.add(fullyQualifiedMethodName);
	}

	@Override
	public void writeAdaptiveExcludeFile(String jvmDirectory){
		FileOutputStream fos = null;
		File targetFile = null;
		
		if (methodSignatures.size() == 0) {
			System.err.println("WARNING: no method signatures available - not writing TAC file.");
			return;
		}
      
		if (jvmDirectory != null) {
			try {
				String fullyQualifiedName = jvmDirectory + File.separator + FILE_NAME;
				targetFile = new File(fullyQualifiedName);
				
				// An existing file is renamed to the same name with .bak appended. renameTo's
				// boolean result is not checked, so if the rename does not happen, the append
				// below adds to the existing file.
				if (targetFile.exists()) {
					// Rename the existing file to <name>.bak
					try {
						File renameTarget = new File (fullyQualifiedName + ".bak");
						targetFile.renameTo(renameTarget);
					}catch (Throwable t){
						trace.log(TraceLevel.ERROR, "Couldn't rename adaptive exclude file " + fullyQualifiedName + " because " + t);
					}
			      
				}
	
				// Opened in append mode. Each signature is followed by '#' with no line breaks, so
				// a.B.c and a.B.d give a.B.c#a.B.d#, encoded with the platform default charset.
				fos = new FileOutputStream(fullyQualifiedName, true);
				Iterator it = methodSignatures.iterator();
            
				while (it.hasNext()) {
					String s = (String) it.next();
					s = s + "#";
					fos.write(s.getBytes());
				}
				
			} catch (Throwable t) {
				// Any failure while writing is logged, not thrown, and can leave a partly written
				// file.
				trace.log(TraceLevel.ERROR, "Got an error writing TAC exclude file: " + t);
			}finally {
				// The stream is closed whenever it was opened, even after a write error.
				if (fos != null) {
					try {
						fos.close();
					}catch (Throwable t){
						trace.log(TraceLevel.ERROR, "Error trying to close TAC exclude file channel " + t);
					}
				}
			}
		}
	}

    static Class tacManagerClass;

    static Class loadClass(String t0) {
        try {
        	return Class.forName(t0);
        } catch (ClassNotFoundException t1) {
        	throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(t1);
        }
    }

}
