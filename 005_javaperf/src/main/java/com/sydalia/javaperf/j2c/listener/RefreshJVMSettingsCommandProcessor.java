/*
 * Refreshes J2EE configuration for each instance listed under each cluster element of the request.
 * For every instance it runs an external psin_infra command that fetches files into that
 * instance's config folder. Each run is time-limited. A failure for one instance only sets a
 * shared flag, so the remaining instances are still attempted. After the loops, one reply covers
 * the whole batch: a success document if every run succeeded, otherwise an error document naming
 * this host.
 */
package com.sydalia.javaperf.j2c.listener;

import com.sydalia.javaperf.bootstrap.util.TimedOSProcess;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.os.LocalOsDetails;

import java.io.File;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Updates the settings for a instance/cluster(s).
 *
 */
public class RefreshJVMSettingsCommandProcessor implements NotifierCommandProcessor {

    private static Trace trace = Trace.getInstance(RefreshJVMSettingsCommandProcessor.class);
    
    public static final String MSG_RESFRESH_CONFIG = "refresh-config";
    
    private static final String CLUSTER = "cluster";
    private static final String INSTANCE = "instance";
    private static final String NAME = "name";

    /* (non-Javadoc)
     * @see com.sydalia.javaperf.j2c.listener.NotifierCommandProcessor#process(java.lang.String, com.sydalia.shared.util.communication.ServerClassDataInterface, org.jdom.Document)
     */
    public void process(String requestId, ServerClassDataInterface data, Document input) throws Exception {
        
        trace.log(TraceLevel.DEBUG, "Got refresh config request.");
        LocalOsDetails os = new LocalOsDetails();
        // On Windows the executable and target-folder paths are wrapped in double quotes so that
        // spaces in them stay part of one argument; elsewhere the wrapper is empty.
        String bracket = os.isWindowsMachine() ? "\"" : "";
        File j2eeHome = new File(ConfigManager.getHomeDirectoryName());
        // This takes the grandparent of the home directory: "/opt/app/products/j2ee" yields
        // "/opt/app". It is used both to locate infra/bin and as the process working directory.
        String homeDirectory = j2eeHome.getParentFile().getParent();
        // With no cluster or instance elements the loops never run, the flag stays false, and the
        // request is answered with success.
        boolean error = false;
        Element inputRoot = input.getRootElement();
        List clusters = inputRoot.getChildren(CLUSTER);
        for (Iterator clusterItr = clusters.iterator(); clusterItr.hasNext();) {
            Element cluster = (Element) clusterItr.next();
            // getAttributeValue returns null for a missing name, which then appears as "null" in
            // the command text.
            String clusterName = cluster.getAttributeValue(NAME);
            List instances = cluster.getChildren(INSTANCE);
            for (Iterator instanceItr = instances.iterator(); instanceItr.hasNext();) {
                Element instance = (Element)instanceItr.next();
                String instanceName = instance.getAttributeValue(NAME);
                trace.log(TraceLevel.DEBUG, "Rereshing : " + instanceName);
                // For cluster "c1" and instance "i1" on Linux this gives
                // "/opt/app/infra/bin/psin_infra -files-request ... -target-folder
                // <j2eeHome>/config/i1 -request-data c1".
                String executionString = bracket + homeDirectory + File.separator + "infra" + 
                                         File.separator + "bin" + File.separator + "psin_infra" + bracket + 
                                         " -files-request -service-id in-cluster-simple -request-type  j2ee-config -target-folder " +
                                         bracket + j2eeHome + File.separator + "config" + File.separator + instanceName + bracket + 
                                         " " + "-request-data " + clusterName;
                trace.log(TraceLevel.DIAGNOSTIC, "Getting files using command   " + executionString);
                try {
                    // runProcInTimeLimit takes the whole command as one string, with homeDirectory
                    // as the working directory.
                    TimedOSProcess.ProcResult res = TimedOSProcess.runProcInTimeLimit(executionString, homeDirectory);
                    // The flag is only ever set, never cleared, so one failed instance makes the
                    // whole reply an error.
                    error = error || !res.isSuccess();
                } catch (Throwable t) {
                    trace.log(TraceLevel.ERROR, "Error refreshing config for instance : " + instanceName + " of cluster :" + clusterName + " using command : " + executionString , t);
                    error = true;
                }
            }
        }
        if (!error) {
            data.putXml(CollectorNotifier.getSuccessResponse());
        } else {
            // getLocalHost can itself throw, and that exception propagates out of process.
            data.putXml(
                    CollectorNotifier.getErrorResponse(
                            "Error occured while updating some or all of the instances configuration on machine: " +
                            InetAddress.getLocalHost().getHostName() + ". Please consult the collector's log for details"));
        }
    }
}
