/*
 * Starts, cancels and reports Adaptive Instrumentation runs for one JVM, identified by its id.
 * Each call builds a fresh AdaptiveConfiguration from that id and the collector's J2EE home
 * directory, and passes the work to it. A start is refused while a run is in progress; otherwise
 * it resets the old status, starts the run, and turns on auto instrumentation at startup. It then
 * copies the JVM's InstrumenterConfigList and heatseeker XML trees into the registry. Start and
 * cancel are serialized on one static lock, while status reads take no lock.
 */
package com.sydalia.javaperf.j2c.management.plugin.adaptive;

import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.plugin.InstrumentationListManagerImpl;
import com.sydalia.javaperf.lib.config.CollectorConfiguration;
import com.sydalia.javaperf.lib.config.ConfigPlugIn;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.util.List;

import org.jdom.Element;

import static com.sydalia.javaperf.trace.TraceLevel.DEBUG;

public class AdaptiveManager {
	private static final Trace trace = Trace.getInstance(AdaptiveManager.class);
 
	/**
	 * Static, so starts and cancels for every JVM id in this class loader share this one lock,
	 * even across separate AdaptiveManager instances.
	 */
	private static Object adaptive_lock = new Object();
	private static AdaptiveManager instance = null;
	
    /**
     * The instance is created on the first call and returned by every later call; the class keeps
     * no per-instance state.
     */
    public static AdaptiveManager getInstance() {
		if (instance == null) {
			instance = new AdaptiveManager();
		}
		return instance;
	}

    private AdaptiveManager(){}
   
    ///////////////////////////////////////////////////////////////////////////////////////

    //     msgs - messages for the calling platform to build objects
	public boolean getAdaptiveStatus(String jvmId, List msgs, List stepCountContainer) throws Exception {	
		trace.log(DEBUG,"getAdaptiveStatus: " + jvmId);
        // Runs outside adaptive_lock, so a status read can overlap a start or cancel and report
        // whatever the configuration holds at that moment.
        AdaptiveConfiguration ac = new AdaptiveConfiguration(jvmId, Collector.getInstance().getJ2EEHomeDir());
        return ac.getAdaptiveStatus(msgs, stepCountContainer);
	}

    ///////////////////////////////////////////////////////////////////////////////////////

	public void setAndRunAdaptive(String jvmId, double timeoutHours, int collectIntervalHours, boolean bCollectNewData, boolean bApplyIXP) throws Exception {	
		trace.log(DEBUG,"SetAndRunAdaptive: BEGIN");

        // The running check and the start are made under one lock so that two callers cannot both
        // see "not running" and both start a run.
        synchronized (adaptive_lock) {
            if (trace.isTraceLevelEnabled(DEBUG)) {
                trace.log(DEBUG, "Set and run adaptive config: jvmId=" + jvmId + " budget=" + timeoutHours + " duration="
                        + collectIntervalHours + " collect_new_data=" + bCollectNewData + " applyIXP=" + bApplyIXP);
            }
		    AdaptiveConfiguration ac = new AdaptiveConfiguration(jvmId, Collector.getInstance().getJ2EEHomeDir());
		    // This exception's message is the text the caller receives; its "ERROR_IN_PROGRESS"
		    // prefix comes first, before any status is reset.
		    if (ac.isAdaptiveThreadRunning()) {
			    throw new Exception("ERROR_IN_PROGRESS Warning: This Adaptive Instrumentation execution was not started because "
					    + "Adaptive Instrumentation is already in-progress for the " + jvmId + " JVM.  "
					    + "The in-progress status is displayed below and it may be "
					    + "allowed to finish or may be canceled.");
		    }
        
            trace.log(DEBUG, "SetAndRunAdaptive reset/remove status file so the prior status is not reported");
            // Must come before runAutoAdaptive so that a status query made after this call never
            // reports the previous run's result.
            ac.resetStatus();

            // run autoadaptive with this data
            trace.log(DEBUG, "SetAndRunAdaptive (collect new data " + bCollectNewData + "): ");
            // The argument order differs from this method's parameters: interval comes before
            // timeout here. Keep that in mind when changing either signature.
            ac.runAutoAdaptive(bCollectNewData, collectIntervalHours, timeoutHours, bApplyIXP);
		
		    trace.log(DEBUG, "SetAndRunAdaptive enable heatseeker.xml at startup");
		    // Auto instrumentation is enabled only after the run has been started, and the
		    // registry copy below reads the file names held by this same manager.
		    InstrumentationListManagerImpl ilman = new InstrumentationListManagerImpl(jvmId);
		    ilman.enableAutoInstrumentation(true);
		
		    // send new configuration to i3's registry
            sendInstrumentationConfigurationToI3Registry(ilman);
        }
        trace.log(DEBUG, "SetAndRunAdaptive: END");
	}

    ///////////////////////////////////////////////////////////////////////////////////////

    private void sendInstrumentationConfigurationToI3Registry(InstrumentationListManagerImpl ilman) throws Exception {
    				
    	// InstrumenterConfigList.xml
        trace.log(DEBUG, "sendInstrumentationConfigurationToI3Registry: file " +
		        ilman.instrumenterconfiglistfilename);
        trace.log(DEBUG, "sendInstrumentationConfigurationToI3Registry: heatseeker file " +
		        ilman.heatseekerfilename);
        // Both XML files are read before any registry call.
        XmlBuilder builder = new XmlBuilder(ilman.instrumenterconfiglistfilename);
        Element instrumenterconfiglistRootElm = builder.getRoot();
	    
	    String instrumenterconfiglistRemoteRegPath= "/registry/clusters/j2ee/" + ilman.jvmid + "/" +
			    "InstrumenterConfigList";
	    trace.log(DEBUG, "sendInstrumentationConfigurationToI3Registry: remoteRegPath " +
			    instrumenterconfiglistRemoteRegPath);

        // heatseeker.xml
	    builder = new XmlBuilder(ilman.heatseekerfilename);
        Element heatseekerRootElm = builder.getRoot();
	    
	    // Unlike the config list path, this one ends with the manager's heatseeker file name
	    // constant. Only this path gets createDir before setTree.
	    String heatseekerRemoteRegPath = "/registry/clusters/j2ee/" + ilman.jvmid + "/" + ilman.HEATSEEKER_FILE_NAME;
	    trace.log(DEBUG, "sendInstrumentationConfigurationToI3Registry: remoteRegPath " + heatseekerRemoteRegPath);
	    
        // On InfraException the whole sequence is repeated under a cluster name prefixed with the
        // lowercased collector configuration name. For example, name "Prod" and jvmid "web1" give
        // /registry/clusters/j2ee/prod_web1/InstrumenterConfigList. A failure in that second
        // attempt is not caught and reaches the caller.
        try {
            QuickRegistry.setTree(instrumenterconfiglistRemoteRegPath, instrumenterconfiglistRootElm);
    	
    	    QuickRegistry.createDir(heatseekerRemoteRegPath);
    	    QuickRegistry.setTree(heatseekerRemoteRegPath, heatseekerRootElm);
    	
        } catch (InfraException e) {
            // Try again under the ilman.jvmid's cluster element
            CollectorConfiguration config = ConfigPlugIn.getInstance().createCollectorConfiguration();

            // InstrumenterConfigList.xml
            instrumenterconfiglistRemoteRegPath = "/registry/clusters/j2ee/" + config.getName().toLowerCase()
                    + "_" + ilman.jvmid + "/" + "InstrumenterConfigList";
            heatseekerRemoteRegPath = "/registry/clusters/j2ee/" + config.getName().toLowerCase()
                    + "_" + ilman.jvmid + "/" + ilman.HEATSEEKER_FILE_NAME;
            trace.log(DEBUG, "sendInstrumentationConfigurationToI3Registry: remoteRegPath "
                    + instrumenterconfiglistRemoteRegPath);
            trace.log(DEBUG, "sendInstrumentationConfigurationToI3Registry: remoteRegPath "
                    + heatseekerRemoteRegPath);
            QuickRegistry.setTree(instrumenterconfiglistRemoteRegPath, instrumenterconfiglistRootElm);

            QuickRegistry.createDir(heatseekerRemoteRegPath);
            QuickRegistry.setTree(heatseekerRemoteRegPath, heatseekerRootElm);
        }
	}
    	   
    ///////////////////////////////////////////////////////////////////////////////////////

	public void cancelAdaptive(String jvmID) throws Exception {	
		trace.log(DEBUG,"CancelAdaptive: BEGIN");
		  		
		// Uses the same lock as setAndRunAdaptive, so a cancel waits until any start in progress
		// has left its locked section.
		synchronized(adaptive_lock){
            AdaptiveConfiguration ac = new AdaptiveConfiguration(jvmID, Collector.getInstance().getJ2EEHomeDir());
		    ac.cancelAutoAdaptive();
        }
		trace.log(DEBUG,"CancelAdaptive: END");
	}		

}
