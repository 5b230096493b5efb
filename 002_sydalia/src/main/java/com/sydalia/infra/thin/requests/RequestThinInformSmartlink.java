package com.sydalia.infra.thin.requests;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Thin client listener for informing instance updates.
 *
 */
public class RequestThinInformSmartlink implements ServerClassInterface {

    /** Service ID */
    public static final String SERVICE_ID = "in-thin-inform-smartlink";

    /**
     * Reads the whole input as XML, informs the SSL servers, then reports done; any exception
     * skips the done report.
     */
    @Override
    public void serverClassFunction(ServerClassDataInterface data) throws Exception {
        // Convert the data to xml
        InputStream inputStream = data.getInputStream();
        Element xml = new XmlBuilder(inputStream).getRoot();

        // update listeners
        updateSslListeners(xml);

        // Report completion
        ScriptOutputHandler.reportDone(data.getOutputStream());
    }

    /**
     * Invoke informer.
     *
     *
     * @param xml The informed instances.
     *
     * @throws PssInternalException for any error.
     */
    private void updateSslListeners(Element xml) throws PssInternalException {
        // Marks the current thread as a main thread before the proxy and instances are loaded.
        MainThread.setMainThread(true);
        // Get the related instances
        int proxyId = XmlUtility.getChildTextMandatoryAsInt(xml, "source-proxy-id");
        DbProxy proxy = DbProxy.loadById(proxyId, true);
        DbInstances instances = getRelatedInstances(xml, proxy);
        // Only instances kept by the J2EE product filter are informed.
        instances = RegisteredProductJ2ee.filterInstances(instances, true);
        // When nothing is left, no request is sent to any server.
        if (instances.size()==0) {
            return;
        }

        // Create XML to remote invocation
        Element root = new Element("dummy");
        // All instances are packed under one root so each SSL server gets a single request.
        for (DbInstance instance : instances) {
            root.addContent(getInstanceElement(instance));
        }

        // Send all instances in one request to each SSL server
        updateSslListeners(proxy, root);
    }

    /**
     * Get an element describing the specified instance.
     *
     * @param instance The instance
     *
     * @return the element.
     *
     * @throws PssInternalException for any error.
     */
    private Element getInstanceElement(DbInstance instance) throws PssInternalException {
        // The translated id is sent, matching the proxy-instance-id parsed on the SSL side.
        int id = instance.getTranslatedId();
        Element instanceElement = new Element(RequestThinInformOnSsl.PROXY_INSTANCE_ID);
        instanceElement.setText(Integer.toString(id));
        return instanceElement;
    }

    /**
     * Get all affected proxy instances.
     *
     * @param xml The invocation arguments.
     * @param proxy The proxy
     *
     * @return List of relevant proxy instances.
     *
     * @throws PssInternalException for any error.
     */
    private DbInstances getRelatedInstances(Element xml, DbProxy proxy) throws PssInternalException {
        // Both mode and free-parameters are mandatory, even though only the mode chooses the
        // branch.
        String mode = XmlUtility.getChildTextMandatory(xml, "mode");
        Element freeParameters = XmlUtility.getChildMandatory(xml, "free-parameters");

        // Some instance
        if (mode.equals("ENVIRONMENT_SETTINGS")) {
            // The settings mode affects exactly one instance.
            return getRelatedInstancesForOneInstance(proxy, freeParameters);
        }

        // All instances of application
        if (mode.equals("ENVIRONMENT_UPDATE")) {
            // The update mode affects every instance of the environment.
            return getRelatedInstancesForApplication(proxy, freeParameters);
        }

        // Not supported
        throw new InfraException(null, "unsupported infomer mode " + mode);
    }

    /**
     * Handle response for application update
     *
     * @param proxy The proxy
     * @param freeParameters Informer specific XML info.
     *
     * @return The instances which will be updated.
     *
     * @throws PssInternalException for any error.
     */
    private DbInstances getRelatedInstancesForApplication(DbProxy proxy, Element freeParameters) throws PssInternalException {
        // Environment ID
        int id = XmlUtility.getChildTextMandatoryAsInt(freeParameters, "id");
        // The id is a translated id, resolved through the proxy.
        DbEnvironment environment = DbEnvironment.loadProxyAndTranslatedId(proxy, id, true);

        // Get instances
        DbInstances instances = environment.getInstances(false);
        return instances;
    }

    /**
     * Handle response for instance settings update
     *
     * @param proxy The proxy
     * @param freeParameters Free parameters for informer.
     *
     * @return list of instance which will be updated
     *
     * @throws PssInternalException for any error.
     */
    private DbInstances getRelatedInstancesForOneInstance(DbProxy proxy, Element freeParameters) throws PssInternalException {
        // The proxy instance id
        int instanceId = XmlUtility.getChildTextMandatoryAsInt(freeParameters, "instance-id");
        // The instance is looked up by proxy and translated id; the result always holds exactly
        // one instance.
        DbInstance instance = DbInstance.loadByProxyAndTranslatedId(proxy, instanceId, true);

        DbInstances instances = new DbInstances();
        instances.add(instance);
        return instances;
    }

    /**
     * Send the xml request to all SSL servers of the proxy.
     *
     * @param request Request to be sent.
     * @param proxy The proxy
     *
     * @throws PssInternalException for any error.
     */
    public static void updateSslListeners(DbProxy proxy, Element request) throws PssInternalException {
        // Only SSL servers of the proxy are targeted; a proxy without them sends nothing.
        DbServers servers = DbServers.loadByProxy(proxy, true, false);
        servers = servers.filterBySsl(true);
        for (DbServer server : servers) {
            // Servers are sent in turn, and an exception stops the loop, so later servers are not
            // informed.
            sendRequest(server, request);
        }
    }

    /**
     * Send request to server.
     *
     * @param server The active server
     * @param request The request to send.
     *
     * @throws PssInternalException for any error.
     */
    private static void sendRequest(DbServer server, Element request) throws PssInternalException {
        // Goes through the in-thin-simple service, which carries the informer-on-ssl request.
        Requestor requestor = new Requestor("in-thin-simple", server);
        requestor.addRequest(RequestThinInformOnSsl.REQUEST_CODE, request);
        requestor.sendRequests();
    }
}
