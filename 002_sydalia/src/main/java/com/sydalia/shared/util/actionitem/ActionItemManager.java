/*
 * Lets an installation or instance record and query action items by exchanging XML requests. The
 * identity is a resource id, an installation (product, installation code, server), or an
 * installation plus an instance, and getAgentDetails turns it into the request body. Queries send
 * that body with a pending flag, write the first response to a per-identity cache file, then parse
 * the file into ActionItemData, so a connection failure still yields the last cached result. The
 * add/delete methods send an action element, while update, load and loadAndDump work locally
 * against the database-backed ActionItem model. Three constructors refuse to run on the main
 * thread.
 */
package com.sydalia.shared.util.actionitem;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageXml;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * Provides a mechanism of installations and/or instances to record data necessary to notify user of actions needed.
 * <P>
 * There are three ways of using this:
 * <ul>
 * <li>by providing action item resource id</li>
 * <li>by providing installation details</li>
 * <li>by providing installation and instance details</li>
 * </ul>
 */
public class ActionItemManager {

    private static final String RESOURCE_ID = "resource-id";

    private static final String INSTALLATION = "installation";

    private static final String PRODUCT = "product-code";

    private static final String TYPE = "installation-code";

    private static final String SERVER = "server-name";

    private static final String INSTANCE = "instance";

    private static final String NAME = "name";

    private static final String TECHNOLOGY = "technology-code";

    private static final String PENDING = "pending";

    private static final String ACTION = "action";

    private static final String UPDATE_TYPE = "update-type";

    private static final String ORIGIN = "origin";

    private static final String UPDATE = "update";

    /**
     * Set only by the resource-id constructors; when non-null it takes precedence over the
     * installation and instance fields in request bodies and in load.
     */
    private Integer m_resourceId;

    private ProductCode m_installationProductCode;

    private InstallationCode m_installationTypeCode;

    private String m_installationServerName;

    /**
     * Non-null marks an instance-scoped manager; only this field decides whether instance data is
     * sent, added to the cache name and used to filter.
     */
    private String m_instanceName = null;

    private String m_instanceServerName;

    private TechnologyCode m_instanceTechnologyCode;

    /**
     * Optional extra part of the cache file name, so managers with the same identity can keep
     * separate cache files.
     */
    private String m_cacheFileSuffix = null;

    /**
     * 
     * @param productCode
     * @param installationCode
     * @param serverName
     *            optional
     * @throws PssInternalException
     */
    public ActionItemManager(String productCode, String installationCode, String serverName)
            throws PssInternalException {

        // not allowed in main thread context
        if (MainThread.isMainThread()) {
            throw new InfraException(null, "this must not be used in main thread context");
        }

        // Both codes must be non-empty before they are resolved through the registry; only the
        // server name may be null.
        if (new EnhancedString(productCode).isEmptyOrNull()) {
            throw new InfraException(null, "invalid product code");
        }
        if (new EnhancedString(installationCode).isEmptyOrNull()) {
            throw new InfraException(null, "invalid installation code");
        }
        RegisteredProducts products = RegisteredProducts.getInstance();
        m_installationProductCode = products.produceProduct(productCode);

        m_installationTypeCode = products.produceInstallationDynamic(installationCode);

        m_installationServerName = serverName;
        if (m_installationServerName == null) {
            // A null server defaults to the local site name, so callers on the installation's own
            // host can omit it.
            m_installationServerName = new SiteConfigParms().getLocalName();
        }
    }

    /**
     * 
     * @param productCode
     * @param installationCode
     * @param serverName
     *            optional
     * @param instanceName
     * @param instanceTechnologyCode
     * @param instanceServer
     *            optional
     * @throws PssInternalException
     */
    public ActionItemManager(String productCode, String installationCode, String serverName, String instanceName,
            String instanceTechnologyCode, String instanceServer) throws PssInternalException {
        this(productCode, installationCode, serverName);
        // The name is stored as given; if it is null the manager stays installation-scoped, even
        // though the technology and instance server are still set.
        m_instanceName = instanceName;
        m_instanceTechnologyCode = RegisteredProducts.getInstance().produceTechnology(instanceTechnologyCode);

        m_instanceServerName = instanceServer;
        if (m_instanceServerName == null) {
            m_instanceServerName = new SiteConfigParms().getLocalName();
        }
    }

    public ActionItemManager(int actionItemResourceId) throws PssInternalException {
        // not allowed in main thread context
        if (MainThread.isMainThread()) {
            throw new InfraException(null, "this must not be used in main thread context");
        }
        // Only the id is kept; the installation and instance fields stay null.
        m_resourceId = Integer.valueOf(actionItemResourceId);
    }

    @SuppressWarnings("unchecked")
    public ActionItemManager(Element request) throws PssInternalException {
        // Mirrors getAgentDetails: a resource-id child wins and the rest of the request is
        // ignored; its text must be a decimal integer, or parseInt throws NumberFormatException.
        String resourceId = request.getChildText(RESOURCE_ID);
        if (resourceId != null) {
            m_resourceId = Integer.valueOf(Integer.parseInt(resourceId));
            return;
        }

        RegisteredProducts products = RegisteredProducts.getInstance();
        Element installation = request.getChild(INSTALLATION);
        String product = XmlUtility.getChildTextNotEmptyMandatory(installation, PRODUCT);
        m_installationProductCode = products.produceProduct(product);
        String type = XmlUtility.getChildTextNotEmptyMandatory(installation, TYPE);
        m_installationTypeCode = products.produceInstallationDynamic(type);
        // Unlike the String constructors, the server name is mandatory here and gets no local
        // default.
        m_installationServerName = XmlUtility.getChildTextNotEmptyMandatory(installation, SERVER);
        Element instance = request.getChild(INSTANCE);
        if (instance != null) {
            // A missing name, server or technology child yields null from getChildText; the
            // instance server gets no local default here.
            m_instanceName = instance.getChildText(NAME);
            m_instanceServerName = instance.getChildText(SERVER);
            m_instanceTechnologyCode = RegisteredProducts.getInstance().produceTechnology(
                    instance.getChildText(TECHNOLOGY));
        }
    }

    /**
     * Builds the identity body shared by query and update requests, the inverse of the Element
     * constructor: either a lone resource-id, or an installation element with product,
     * installation code and server, plus an instance element when an instance name is set.
     */
    @SuppressWarnings("unchecked")
    private Element getAgentDetails() throws PssInternalException {
        Element main = new Element("main");
        if (m_resourceId != null) {
            main.addContent(new Element(RESOURCE_ID).setText(m_resourceId.toString()));
            return main;
        }

        Element installation = new Element(INSTALLATION);
        main.addContent(installation);

        // Codes are written with getCode so the Element constructor can resolve them again through
        // the registry.
        installation.addContent(new Element(PRODUCT).setText(m_installationProductCode.getCode()));
        installation.addContent(new Element(TYPE).setText(m_installationTypeCode.getCode()));
        installation.addContent(new Element(SERVER).setText(m_installationServerName));
        if (m_instanceName != null) {
            Element instance = new Element(INSTANCE);
            main.addContent(instance);

            instance.addContent(new Element(SERVER).setText(m_instanceServerName));
            instance.addContent(new Element(NAME).setText(m_instanceName));
            instance.addContent(new Element(TECHNOLOGY).setText(m_instanceTechnologyCode.getCode()));
        }

        return main;
    }

    /**
     * Takes effect on the next query; the write and the read within one query use the same name,
     * because each recomputes it from the current fields.
     */
    public void setCacheFileSuffix(String suffix) {
        m_cacheFileSuffix = suffix;
    }

    /**
     * Retrieve all pending action items. The results may lag in case of i3fp disconnection but will remain valid.
     */
    public LinkedList<ActionItemData> getAllPending() throws PssInternalException {
        return getActionItems(true);
    }

    /**
     * Retrieve all completed action items. The results may lag in case of i3fp disconnection but will remain valid.
     */
    public LinkedList<ActionItemData> getAllCompleted() throws PssInternalException {
        return getActionItems(false);
    }

    /**
     * Refreshes the cache from i3fp, then reads the items from the cache. Connection errors to i3fp only fall back to
     * the existing cache.
     * 
     * @param pending
     * @throws PssInternalException
     */
    private LinkedList<ActionItemData> getActionItems(boolean pending) throws PssInternalException {
        // Keeps a connection failure so that, if the cache read also fails, both causes are
        // reported together.
        Exception i3fpError = null;
        try {
            getFromI3fpAndSaveToCache(pending);
        } catch (PssInternalException e) {
            // Only connection errors fall back to the cache; any other failure from the request or
            // from writing the file propagates unchanged.
            if (!CommunicationConnectException.isConnectError(e)) {
                throw e;
            }
            ActionItemLogger.getLogger().warning("1002501", "fail loading from i3fp", null, e);
            i3fpError = e;
        }

        try {
            // After a successful refresh this reads the file just written; after a connection
            // failure it reads whatever an earlier call left, and any read failure is wrapped
            // below.
            return getActionItemsFromCache(pending);

        } catch (Exception e) {
            String error = "failed loading from cache";
            if (i3fpError != null) {
                error = error + ", and could not get result from i3 FocalPoint due to error "
                        + i3fpError.getMessage();
            }
            throw new InfraException(e, error);

        }

    }

    /**
     * Sends the identity plus the pending flag as a "products-api-get" request and saves the first
     * response under the name for that flag, so pending and completed results are cached
     * separately.
     */
    @SuppressWarnings("unchecked")
    private void getFromI3fpAndSaveToCache(boolean pending) throws PssInternalException {
        Requestor requestor = new Requestor("in-action-item-simple");
        Element data = getAgentDetails();
        data.addContent(new Element(PENDING).setText(Boolean.toString(pending)));
        requestor.addRequest("products-api-get", data);
        requestor.sendRequests();
        new XmlPrinter(requestor.getFirstResponse()).print(getCacheFileName(pending));

    }

    @SuppressWarnings("unchecked")
    private LinkedList<ActionItemData> getActionItemsFromCache(boolean pending) throws PssInternalException {
        LinkedList<ActionItemData> datas = new LinkedList<ActionItemData>();

        // Each child of the cached root is one item element, in the layout that ActionItemData's
        // Element constructor reads.
        Element main = new XmlBuilderTraced(getCacheFileName(pending)).getRoot();

        for (Object child : main.getChildren()) {
            datas.add(new ActionItemData((Element) child));
        }
        return datas;
    }

    /**
     * Joins the identity parts with underscores under a relative folder and resolves the result
     * against the communication root. Example: server "srv", no instance, suffix "ui", pending
     * true gives "infra/action_item/cache/<product>_<installation>_srv_ui_true.xml", where product
     * and installation are the string forms of the code objects.
     */
    private String getCacheFileName(boolean pending) throws PssInternalException {
        String name =
            new StringBuffer().append("infra/action_item/cache/").append(m_installationProductCode).append("_").append(
                m_installationTypeCode).append("_").append(m_installationServerName).toString();

        // Resource-id managers add the id, so each id keeps its own cache file.
        if (m_resourceId != null) {
            name = new StringBuffer().append(name).append("_").append(m_resourceId).toString();
        }
        // Instance parts come after any resource id and before the suffix; the pending flag always
        // comes last, so each manager uses exactly two cache files.
        if (m_instanceName != null) {
            name =
                new StringBuffer().append(name).append("_").append(m_instanceServerName).append("_").append(
                    m_instanceTechnologyCode).append("_").append(m_instanceName).toString();
        }
        if (m_cacheFileSuffix != null) {
            name = new StringBuffer().append(name).append("_").append(m_cacheFileSuffix).toString();

        }
        name = new StringBuffer().append(name).append("_").append(pending).append(".xml").toString();

        return CommunicationRootFolder.getFullPath(name);
    }

    /**
     * Get installation, optional unless mandatory
     * 
     * @throws PssInternalException
     */
    private DbInstallation getDbInstallation(boolean mandatory) throws PssInternalException {
        // Uses the first DB proxy; load passes false and treats a null result as no items, while
        // update passes true.
        DbProxy dbProxy = DbProxy.loadFirst();
        return new EntityInstallation(dbProxy, m_installationServerName, m_installationProductCode,
            m_installationTypeCode).getDbInstallation(false, mandatory);
    }

    /**
     * Get instance, optional unless mandatory; null when no instance name is set
     * 
     * @throws PssInternalException
     */
    private DbInstance getDbInstance(boolean mandatory) throws PssInternalException {
        if (m_instanceName == null) {
            return null;
        }
        DbProxy dbProxy = DbProxy.loadFirst();
        // Looks the instance up by server, technology and name.
        return DbInstance.loadByProxyServerTechnologyAndName(dbProxy, m_instanceServerName, m_instanceTechnologyCode,
            m_instanceName, false, mandatory);
    }

    @SuppressWarnings("unchecked")
    public void loadAndDump(Element request, Element response) throws PssInternalException {
        // A missing pending child defaults to true, so such requests get pending items.
        boolean pending = XmlUtility.getChildTextAsBooleanWithDefault(request, PENDING, true);
        ActionItems items = load(pending);
        // A null result means the installation or instance was not found locally; the response is
        // then left without item elements instead of failing.
        if (items == null) {
            return;
        }
        for (ActionItem item : items.getItems()) {
            // Each item is written in the element layout that ActionItemData reads back.
            response.addContent(item.getData().toXml());
        }
    }

    private ActionItems load(boolean pending) throws PssInternalException {
        ActionItems items;
        // Completed items come from all items filtered to non-pending, not from a separate query.
        if (pending) {
            items = ActionItems.getPendingItems();
        } else {
            items = ActionItems.getAllItems();
            items = items.filterByPending(false);
        }
        // Resource-id managers skip the database lookup and filter only by id.
        if (m_resourceId != null) {
            items = items.filterByResourceId(m_resourceId);
            return items;
        }
        DbInstallation dbInstallation = getDbInstallation(false);
        if (dbInstallation == null) {
            return null;
        }
        // The filters narrow step by step: first the pending state, then the installation, then
        // the instance when an instance name is set.
        items = items.filter(dbInstallation);
        if (m_instanceName == null) {
            return items;
        }
        DbInstance dbInstance = getDbInstance(false);
        if (dbInstance == null) {
            return null;
        }
        items = items.filter(dbInstance);
        return items;

    }

    /**
     * retrieve whether there are any pending action items which are blocking. The results may lag in case of i3fp
     * disconnection.
     */
    public boolean existsBlocking() throws PssInternalException {
        // Uses the cache-backed query, so it can give a stale answer during a connection failure,
        // and it throws only when the cache cannot be read either.
        LinkedList<ActionItemData> pending = getAllPending();
        for (ActionItemData data : pending) {
            if (data.isBlocking()) {
                return true;
            }
        }
        return false;
    }

    public boolean existsAny() throws PssInternalException {
        // True when at least one pending item exists, whether blocking or not.
        if (getAllPending().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the action element that update parses: the message, the origin code, update-type
     * "true" for add or "false" for delete, and an optional update child. Example:
     * addUpdateAction(msg, "U1") gives the UPDATE origin, update-type "true" and update "U1".
     */
    @SuppressWarnings("unchecked")
    private Element getActionDetails(boolean add, UiMessage resource, ActionItemOrigin origin, String updateCode)
            throws PssInternalException {
        Element action = new Element(ACTION);
        action.addContent(UiMessageXml.toXml(resource));
        action.addContent(new Element(ORIGIN).setText(origin.getCode()));
        action.addContent(new Element(UPDATE_TYPE).setText(Boolean.toString(add)));
        if (updateCode != null) {
            action.addContent(new Element(UPDATE).setText(updateCode));
        }
        return action;

    }

    /**
     * local update
     * 
     * @param request
     * @throws PssInternalException
     */
    public void update(Element request) throws PssInternalException {
        // The request must contain an action child in the layout that getActionDetails writes; an
        // update-type that is missing or not "true" means delete.
        Element action = request.getChild(ACTION);
        UiMessage resource = UiMessageXml.getUiMessage(action, true, null);
        ActionItemOrigin origin = ActionItemOrigin.produce(action.getChildText(ORIGIN));
        boolean add = Boolean.parseBoolean(action.getChildText(UPDATE_TYPE));
        String updateId = action.getChildText(UPDATE);
        // Both lookups pass mandatory true, but getDbInstance still returns null for an
        // installation-scoped manager, so the item then carries no instance.
        ActionItem item =
            new ActionItem(getDbInstallation(true), getDbInstance(true), origin, updateId, resource, null);
        if (add) {
            item.add();
        } else {
            item.delete();
        }
    }

    /**
     * Sends the identity plus the action details as a "products-api-update" request; there is no
     * cache here and nothing is caught, so any failure from sendRequests reaches the caller.
     */
    @SuppressWarnings("unchecked")
    private void actionUpdate(boolean add, UiMessage resource, ActionItemOrigin origin, String updateCode)
            throws PssInternalException {
        Requestor requestor = new Requestor("in-action-item-simple");
        Element main = getAgentDetails();
        main.addContent(getActionDetails(add, resource, origin, updateCode));
        requestor.addRequest("products-api-update", main);
        requestor.sendRequests();

    }

    public void addVerificationAction(UiMessage resource) throws PssInternalException {
        // Verification actions use the IVP origin and carry no update code.
        actionUpdate(true, resource, ActionItemOrigin.IVP, null);
    }

    public void addInstallAction(UiMessage resource) throws PssInternalException {
        actionUpdate(true, resource, ActionItemOrigin.INSTALL, null);
    }

    /**
     * Only update actions pass a code; it is carried as the update child of the action element.
     */
    public void addUpdateAction(UiMessage resource, String updateCode) throws PssInternalException {
        actionUpdate(true, resource, ActionItemOrigin.UPDATE, updateCode);
    }

    /**
     * Deletes send the same message and origin as the matching add, with update-type "false".
     */
    public void deleteVerificationAction(UiMessage resource) throws PssInternalException {
        actionUpdate(false, resource, ActionItemOrigin.IVP, null);
    }

    public void deleteUpdateAction(UiMessage resource, String updateId) throws PssInternalException {
        actionUpdate(false, resource, ActionItemOrigin.UPDATE, updateId);
    }

    public void deleteInstallAction(UiMessage resource) throws PssInternalException {
        actionUpdate(false, resource, ActionItemOrigin.INSTALL, null);
    }

    public void deleteUninstallAction(UiMessage resource) throws PssInternalException {
        actionUpdate(false, resource, ActionItemOrigin.UNINSTALL, null);
    }
}
