package com.sydalia.infra.cluster.requests;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeCollector;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Element;

// returns the configuration files of a j2ee cluster
public class RequestGetJ2eeConfig implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "j2ee-config";

    /**
     * Returns the configuration files of the named j2ee cluster, or nothing if the setting is off.
     */
    public void doWork(Element requestElement, Element responseElement) throws Throwable {
        // Marks this thread as not the main thread before any database access.
        MainThread.setMainThread(false);

        // get the cluster for which we want the config
        String clusterName = XmlUtility.getChildTextMandatory(requestElement, "data");
        DbInstance dbInstance = getClusterForConfig(clusterName);

        // add the config file if wanted
        addClusterFiles(dbInstance, responseElement);
    }

    private void addClusterFiles(DbInstance dbInstance, Element response) throws PssInternalException {
        // check if we should show the config files
        if (!SetupRegistrySettings.getInstance().getSettingBoolean("get-j2ee-config-files")) {
            return;
        }
        // get the data content for the requested cluster
        String clusterFolder = ComponentInstallationTypeJ2eeCollector.getClusterFolder(dbInstance);
        Element folderElement = QuickRegistry.getTree(clusterFolder);
        // change the elements to files for the UI
        Iterator<Element> children = XmlUtility.getChildren(folderElement).iterator();
        while (children.hasNext()) {
            Element folderFile = children.next();
            folderFile.setAttribute("name", new StringBuffer().append(folderFile.getName()).append(".xml").toString());
            folderFile.setName("file");
            // remove the elements from the folder tag and add them to the response
            children.remove();
            response.addContent(folderFile);
        }
    }

    private DbInstance getClusterForConfig(String clusterName) throws PssInternalException {
        // The cluster is always looked up under the first proxy, whatever proxy the caller belongs
        // to.
        DbCluster dbCluster = DbCluster.loadByProxyTechnologyAndName(DbProxy.loadFirst(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, clusterName, true);
        // Only the first instance is used; clusters with several instances contribute just that
        // one.
        DbInstance dbInstance = dbCluster.getInstances(false).getFirst();
        // if this is a standalone instance then try to use its major instance as the requested instance for the config
        if (ClusterType.STANDALONE.equals(dbCluster.getType())) {
            // if we have a major instance with the same technology, use it instead
            DbInstances majorInstances = dbInstance.getDependentMajorInstances().getMajorInstances().filterByTechnology(RegisteredProductJ2ee.TECHNOLOGY_J2EE);
            // When several major j2ee instances exist, the first one is returned.
            if (majorInstances.size() > 0) {
                return majorInstances.getFirst();
            }
        }
        return dbInstance;
    }

    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
