/*
 * Handles a redirected request that installs a cluster instance on a named server for one
 * technology and reports the instance id back. realDoWork reads the server, technology, instance,
 * cluster and wait values from the parameters element, then loads the sending proxy and the server
 * under it. It calls verifyServerVersion before touching the cluster, so a server whose version
 * differs from the main server gets an upgrade action item and the request ends with an exception.
 * Only after that check is a ClusterInstance built, installed when it has no id yet and waiting is
 * allowed, and its translated id added to the response.
 */
package com.sydalia.infra.cluster.requests;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.cluster.core.install.ClusterInstance;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestClusterInstanceInstall extends MainRedirectedRequest {

    public static final String REQUEST_TYPE = "cluster-instance-install";
    /**
     * Child element names read from the request parameters in realDoWork.
     */
    public static final String SERVER = "server-name";
    public static final String TECHNOLOGY = "technology";
    public static final String INSTANCE = "instance-name";
    public static final String CLUSTER = "cluster-name";
    public static final String WAIT_ALLOWED = "wait-allowed";
    /**
     * Name of the response element that carries the instance's translated id.
     */
    public static final String INSTANCE_ID = "instance-id";

    protected String getRequestType() {
        return REQUEST_TYPE;
    }

    protected String getServiceId() {
        return "in-cluster-simple";
    }

    @Override
    protected void realDoWork(int sendingProxyId, Element parameters, Element response) throws PssInternalException {
        // load parameters
        // -----------------
        String serverName = XmlUtility.getChildTextMandatory(parameters, SERVER);
        String technology = XmlUtility.getChildTextMandatory(parameters, TECHNOLOGY);
        String instanceName = XmlUtility.getChildTextMandatory(parameters, INSTANCE);
        String clusterName = XmlUtility.getChildTextMandatory(parameters, CLUSTER);
        // Decides whether an instance that has no id yet may be installed by this request.
        boolean waitAllowed = XmlUtility.getChildTextMandatoryAsBoolean(parameters, WAIT_ALLOWED);
        // The whole parameters element is also converted to a Parameters object and handed to
        // install.
        Parameters servicesParameters = ParametersXml.produce(parameters);
        // do the job
        // --------------
        // produce the server
        DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
        // The server is looked up by name within the proxy that sent the request.
        DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
        // verify that the server has the same version as the main server
        verifyServerVersion(dbServer);
        // create cluster
        TechnologyCode technologyObject = RegisteredProducts.getInstance().produceTechnology(technology);
        ClusterInstance clusterInstance = new ClusterInstance(dbServer, technologyObject, clusterName, instanceName);
        // A null id means no instance exists yet; if waitAllowed is false in that case, nothing is
        // installed and the response gets no instance-id element.
        Integer instanceId = clusterInstance.getId(false);
        if ((instanceId == null) && waitAllowed) {
            instanceId = clusterInstance.install(servicesParameters);
        }
        // report the cluster we just installed/created
        if (instanceId != null) {
            DbInstance dbInstance = DbInstance.loadById(instanceId, true);
            // The response reports the instance's translated id, not the raw id obtained above.
            response.addContent(new Element(INSTANCE_ID).setText(Integer.toString(dbInstance.getTranslatedId())));
        }
    }

    private void verifyServerVersion(DbServer dbServer) throws PssInternalException {
        ServersVersions versions = UpdatesCache.getServersVersions(false);
        UpdateVersion mainVersion = versions.getMainServerVersion();
        UpdateVersion serverVersion = versions.getServerVersion(dbServer);
        // there's no problem if the new server is the same version as the current main version
        if (serverVersion.equals(mainVersion)) {
            return;
        }
        // add an action to ask the user to upgrade the server
        UiMessage upgradeMessage = new UiMessage(17759, "upgrade server");
        upgradeMessage.setParameter("server", dbServer.getName());
        upgradeMessage.setParameter("server-version", serverVersion.toString());
        upgradeMessage.setParameter("main-version", mainVersion.toString());
        DbInstallation infraInstallation = RegisteredProductInfrastructure.getInfraInstallation(dbServer, false, true);
        ActionItem actionItem = new ActionItem(infraInstallation, null, ActionItemOrigin.INSTALL, null, upgradeMessage, null);
        // The action item is added before the exception is thrown, so the upgrade request is
        // recorded even though realDoWork stops at this check.
        actionItem.add();
        // throw the error so the user will know the problem
        InfraException exception = new InfraException(17758, "server version too low");
        exception.setParameter("server", dbServer.getName());
        exception.setParameter("server-version", serverVersion.toString());
        exception.setParameter("main-version", mainVersion.toString());
        throw exception;
    }
}
