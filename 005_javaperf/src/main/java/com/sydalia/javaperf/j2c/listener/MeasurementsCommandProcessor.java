/*
 * Copies a cluster's measurements configuration tree from the registry into a measurements.xml
 * file for one JVM under the J2EE config directory. process reads jvmName and clusterName from
 * child elements of the request root and hands them to saveMetricsFile. That method reads the
 * tree, checks that the target file stays inside the config directory, and then writes the tree. A
 * success document is sent only after the write completes; exceptions propagate to the dispatcher.
 */
package com.sydalia.javaperf.j2c.listener;

import com.sydalia.api.sharedutil.utilities.XMLUtil;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * This class handles measurements update requests.
 *
 */
public class MeasurementsCommandProcessor implements NotifierCommandProcessor {

    /**
     * Dispatcher key for this processor; the spelling must match the request ID sent by clients.
     */
    public static final String MSG_MEASURMENTS_UPDATE = "measurments-update";    
    
    private static final String J2EE_CONFIG_DIR = "products/j2ee/config/";
    private static final String MEASUREMENTS_FILE = "/measurements.xml";
    /**
     * With cluster "c1" the registry path becomes
     * "/registry/clusters/j2ee/c1/measurements/measurements".
     */
    private static final String REGISTRY_SUFFIX = "/measurements/measurements";
    private static final String REGISTRY_PREFIX = "/registry/clusters/j2ee/";
    private static final String JVM_NAME_TAG = "jvmName";
    private static final String CLUSTER_NAME_TAG = "clusterName";
    
    /* (non-Javadoc)
     * @see com.sydalia.javaperf.j2c.listener.NotifierCommandProcessor#process(java.lang.String, com.sydalia.shared.util.communication.ServerClassDataInterface, org.jdom.Document)
     */
    public void process(final String requestId, final ServerClassDataInterface data, final Document input) throws Exception {
        final Element inputRoot = input.getRootElement();
        // A missing child yields null, which concatenation turns into the text "null" in the
        // paths.
        final String jvmName = inputRoot.getChildText(JVM_NAME_TAG);
        final String clusterName = inputRoot.getChildText(CLUSTER_NAME_TAG);
        this.saveMetricsFile(jvmName, clusterName);
        data.putXml(CollectorNotifier.getSuccessResponse());
    }
    
    /**
     * Saves for the target JVM the new measurements configuration.
     * @param jvmName - the JVM to save the file on.
     * @param clusterName - the registry location.
     * @throws Exception On any error.
     */
    private void saveMetricsFile(final String jvmName, final String clusterName) throws Exception {
        final Element metricsConfigTree = QuickRegistry.getTree(REGISTRY_PREFIX + clusterName + REGISTRY_SUFFIX);
        // jvmName "jvm1" gives products/j2ee/config/jvm1/measurements.xml, relative to the working
        // directory.
        final File file = new File(J2EE_CONFIG_DIR + jvmName + MEASUREMENTS_FILE);        
        // normalize removes ".." segments before the comparison, and Path.startsWith matches whole
        // name elements. jvmName "../x" therefore becomes products/j2ee/x/measurements.xml and is
        // rejected before any file is opened.
        if (!file.toPath().normalize().startsWith(J2EE_CONFIG_DIR)) {
            throw new IllegalArgumentException("Invalid JVM name: " + jvmName);
        }
        final XMLOutputter outputter = XMLUtil.getNewXmlOutputter();
        // FileOutputStream truncates an existing file, so the previous configuration is replaced
        // rather than appended to.
        OutputStream out = new FileOutputStream(file);
        try {
            outputter.output(metricsConfigTree, out);
        } finally {
            out.close();
        }
    }
}
