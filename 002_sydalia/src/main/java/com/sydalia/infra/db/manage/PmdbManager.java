/*
 * Keeps one manager per JVM that stands in for the PMDB until the infrastructure database is
 * ready. Until then it builds in-memory proxy, server and two infrastructure installation records
 * from site configuration, and it holds the action items that setup raises. Readiness is tracked
 * twice: by an in-memory flag and by a ready marker file. switchToDb creates the connection pool
 * and then either switches this JVM, which wipes old installations, servers and proxies from the
 * database and writes the prepared records, or asks a remote proxy to switch. actionItemsCommit
 * saves the pending items and encrypted setup parameters to files, and actionItemHandled replays
 * them by rerunning the framework setup.
 */
package com.sydalia.infra.db.manage;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.drivers.encrypt.DriverEncryptUpdate;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.communication.services.ListenerIdCheck;
import com.sydalia.infra.db.DatabaseObject;
import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.db.DbActionItem;
import com.sydalia.infra.db.DbActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProduct;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.db.DbSlaDefinition;
import com.sydalia.infra.db.DbSlaDefinitions;
import com.sydalia.infra.db.DbSlaRule;
import com.sydalia.infra.db.DbSlaRules;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.roles.core.predefined.PredefinedRoles;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.infra.setup.components.installers.server.SetupFileI3fp;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.server.GetOs;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.dbms.QueryThreadData;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.time.ExpirationFile;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxParameters;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class PmdbManager
{
    /**
     * Shared singleton. getInstance and clearCache replace it under the class lock, and initBypass
     * replaces it without that lock.
     */
    private static volatile PmdbManager m_instance;
    /**
     * Checked only in the constructor, so setting it changes managers built afterwards, not the
     * current one.
     */
    private static volatile boolean m_forceReady = false;
    /**
     * While the instance is not ready, getInstance rebuilds it once this file reports expiry.
     */
    private static volatile ExpirationFile m_expiration =
        new ExpirationFile(CommunicationRootFolder.getFullPath("./products/i3fp/db/expiration.txt"));

    /**
     * True once the database switch is done, or when no preparation is needed: forced mode, a
     * non-I3FP machine, or an existing ready marker file.
     */
    private boolean m_pwReady;
    /**
     * True only for instances made through initBypass. It lets getInstallation invent
     * installations it does not hold.
     */
    private boolean m_bypassMode;
    private DbProxy m_proxy;
    private DbServer m_server;
    private DbInstallation m_installationFocal;
    private DbInstallation m_installationMain;
    private DbActionItems m_items;
    /**
     * Next action item id. loadItems raises it past the highest loaded id, and actionItemCreate
     * takes from it.
     */
    private int m_itemsSequence = 0;
    /**
     * User id that replayed setup and performed action items run as.
     */
    public static final int ADMIN_USER_ID = 500;

    public static synchronized PmdbManager getInstance() throws PssInternalException
    {
        if (m_instance == null)
        {
            m_instance = new PmdbManager();
        }
        else
        {
            // A manager that is not ready can go stale, so it is rebuilt when the expiration file
            // says so; a ready one is kept forever.
            if (!m_instance.isReady() && m_expiration.isExpired())
            {
                m_instance = new PmdbManager();
            }
        }
        return m_instance;
    }

    public static void initBypass(DbServer bypassServer) throws PssInternalException
    {
        // Replaces any current instance with one built around the given server and its proxy,
        // without reading site configuration.
        m_instance = new PmdbManager(bypassServer);
    }

    public static synchronized void clearCache(boolean updatePmdbManager) throws PssInternalException
    {
        if (updatePmdbManager)
        {
            // Forces the next getInstance to build a fresh manager.
            m_instance = null;
        }
        else
        {
            PmdbManager manager = getInstance();
            if (manager.isReady())
            {
                return;
            }
            // Another process may have created the ready marker since this manager was built.
            // Dropping the instance lets the next construction see the file and start out ready.
            if ((new File(getPwReadyFullPath())).exists())
            {
                m_instance = null;
            }
        }
    }

    private static String getPwReadyFullPath()
    {
        return CommunicationRootFolder.getFullPath("./products/i3fp/db/ready.txt");
    }

    private PmdbManager() throws PssInternalException
    {
        m_bypassMode = false;

        // Checks run in order: forced, non-I3FP machine, ready marker. Any hit marks the manager
        // ready and skips building the in-memory records and loading items, so those fields stay
        // null.
        if (m_forceReady)
        {
            m_pwReady = true;
            return;
        }

        SiteConfigParms parms = new SiteConfigParms();
        if (!parms.isI3fpMachine())
        {
            m_pwReady = true;
            return;
        }

        if ((new File(getPwReadyFullPath())).exists())
        {
            m_pwReady = true;
            return;
        }

        m_pwReady = false;
        // prepareObjects must come before loadItems, because loadItems attaches items to the focal
        // installation and adds them to the list that prepareObjects creates.
        prepareObjects(null);
        loadItems();
    }

    private PmdbManager(DbServer bypassServer) throws PssInternalException
    {
        m_bypassMode = true;
        m_pwReady = false;
        m_server = bypassServer;
        m_proxy = bypassServer.getProxy();
        // Reuses the caller's server and proxy, and creates the installations and an empty item
        // list. Saved items are not loaded here.
        prepareObjectsAfterServer();
    }

    public void setReadyBypass(boolean ready, int proxyId) throws PssInternalException
    {
        if (!ready)
        {
            // When readiness is cleared, the records are rebuilt from site configuration with the
            // given proxy id. This replaces any bypass server and empties the item list. Setting
            // the flag to true rebuilds nothing.
            prepareObjects(Integer.valueOf(proxyId));
        }
        m_pwReady = ready;
    }

    private void loadItems() throws PssInternalException
    {
        // Without a saved items file the list stays empty and the sequence stays 0.
        if (!(new File("./products/i3fp/db/items.xml")).exists())
        {
            return;
        }
        Element xml = new XmlBuilder("./products/i3fp/db/items.xml").getRoot();
        for (Object databaseObject : xml.getChildren())
        {
            Element databaseObjectXml = (Element) databaseObject;
            // Each child of the root must decode to a DbActionItem; the cast fails otherwise.
            DbActionItem item = (DbActionItem) DatabaseObject.fromXml(databaseObjectXml, null);
            item.setInstallation(m_installationFocal);
            m_items.add(item);
            // Keeps new ids above every loaded one. For example, loaded ids 3 and 7 leave the
            // sequence at 8.
            m_itemsSequence = Math.max(m_itemsSequence, item.getId() + 1);
        }
    }

    public boolean isReady()
    {
        return m_pwReady;
    }

    /**
     * Only creates or deletes the marker file; m_pwReady is not changed here.
     */
    public void setReadyIndication(boolean ready) throws PssInternalException
    {
        if (ready)
        {
            new EnhancedFile(getPwReadyFullPath()).createWithTimestampData();
        }
        else
        {
            (new File(getPwReadyFullPath())).delete();
        }
    }

    private void prepareObjects(Integer proxyIdOverride) throws PssInternalException
    {
        SiteConfigParms parms = new SiteConfigParms();
        String alias = parms.getLocalName();
        String address = parms.getI3FPServerAddress();
        int port = parms.getI3FPServerPort();
        // The proxy id comes from the site hash unless the caller overrides it, as setReadyBypass
        // does.
        int proxyId = new SiteConfigParms().getI3fpHashAsInteger();

        if (proxyIdOverride != null)
        {
            proxyId = proxyIdOverride.intValue();
        }

        //
        // Main Proxy
        //
        m_proxy = new DbProxy(proxyId, true);
        m_proxy.setAlias(alias);
        m_proxy.setEnabled(true);
        m_proxy.setFullName(address);
        m_proxy.setPort(port);
        m_proxy.setRelayToMain(false);
        m_proxy.setRelayToServers(false);
        m_proxy.setUrl("http://" + address + ":" + new SetupFileI3fp(true).getGuiPort());

        //
        // Main Server
        //
        m_server = new DbServer(1001, true);
        GetOs getOs = new GetOs();
        getOs.invoke();
        getOs.fillDbServer(m_server);
        m_server.setEnabled(true);
        m_server.setMonitored(true);
        m_server.setJre(true);
        m_server.setName(alias);
        m_server.setFullName(address);
        m_server.setPort(port);
        m_server.setRelay(false);
        m_server.setCleanVersion("9.6.3.000");
        // Checked against the libc version that the GetOs call above collected.
        Server.verifySupportMatrix(m_server, getOs.getLibcVersion());
        ListenerIdCheck check = new ListenerIdCheck();
        m_server.setInstallationFolder(check.getFolder());
        m_server.setBind(false);
        // The server is marked bound only when the setup file has a bind listener address.
        if (new SetupFile().getBindListenerAddress() != null)
        {
            m_server.setBind(true);
        }
        // Server and proxy must both be set before prepareObjectsAfterServer, because
        // createInstallation stores whichever objects these fields hold at that moment.
        m_server.setProxy(m_proxy);

        //
        // Installations, from the infra
        //
        prepareObjectsAfterServer();
    }

    private void prepareObjectsAfterServer() throws PssInternalException
    {
        m_installationFocal = createInstallation(1002, RegisteredProductInfrastructure.PRODUCT_CODE,
                                                 InstallationCode.FOCAL);
        m_installationMain = createInstallation(
                1003, RegisteredProductInfrastructure.PRODUCT_CODE, RegisteredProductInfrastructure.INSTALLATION_MAIN);

        //
        // Initialize Items
        //
        m_items = new DbActionItems();
    }

    private DbInstallation createInstallation(int id, ProductCode productCode,
                                              InstallationCode code) throws PssInternalException
    {
        // Builds a new installation each call, enabled, monitored, at a fixed version, and tied to
        // the current server and proxy.
        DbProduct infra = new DbProduct(productCode, false);
        DbInstallation dbInstallation = new DbInstallation(id, true);
        dbInstallation.setProduct(infra);
        dbInstallation.setType(new DbInstallationType(code, false));
        dbInstallation.setEnabled(true);
        dbInstallation.setMonitored(true);
        dbInstallation.setServer(m_server);
        dbInstallation.setVersion("9.6.3.000");
        dbInstallation.setProxy(m_proxy);

        return dbInstallation;
    }

    public DbServer getServer(String name) throws PssInternalException
    {
        // Only one server is known: a null name returns it, and a name matching either its short
        // or full name returns it. Anything else gets null.
        if (name == null)
        {
            return m_server;
        }
        if (m_server.getName().equals(name) || m_server.getFullName().equals(name))
        {
            return m_server;
        }
        return null;
    }

    public DbProxy getProxy()
    {
        return m_proxy;
    }

    /**
     * Builds a proxy with the new id and copies the old proxy's properties into it, then repoints
     * the server. The installations keep the earlier proxy until updatePmdb sets them.
     */
    public void setProxyId(int proxyId) throws PssInternalException
    {
        DbProxy dbProxy = new DbProxy(proxyId, true);
        dbProxy.copyProperties(m_proxy);
        m_proxy = dbProxy;
        m_server.setProxy(m_proxy);
    }

    public void switchToDb(SetupProcess process, boolean checkManualSchema) throws PssInternalException
    {
        if (checkManualSchema)
        {
            // When the caller asks for the check, a true manual-schema parameter skips the pool
            // and the switch entirely.
            if (process.getParameters().getParameterValueAsBooleanWithDefault("manual-schema", false))
            {
                return;
            }
        }

        //
        // Create the connection pool.
        //
        new DbmsParameters(process, true).createPool(false);

        // Before readiness every switch is handled locally. After it, only processes for the main
        // proxy switch locally, and they return at once because this JVM has already switched.
        // Other proxies get a remote request.
        if (isMainSwitch(process))
        {
            if (isReady())
            {
                return;
            }
            copyPools();
            switchToDbLocalJvm(true);
        }
        else
        {
            sendSwitchToProxyAndCreateSync(process.getProxy().getId());
        }
    }

    public void sendSwitchToProxyAndCreateSync(int proxyId) throws PssInternalException
    {
        // Sends a switch-pmdb-manager request carrying the proxy id to that proxy, then attaches
        // synchronization for it.
        Requestor requestor = new Requestor("in-setup-simple", "/proxy/" + proxyId);
        Element data = new Element("dummy");
        data.addContent(new Element("proxy-id").setText(String.valueOf(proxyId)));
        requestor.addRequest("switch-pmdb-manager", data);
        requestor.sendRequests();
        SyncProxy.attach(proxyId);
    }

    private boolean isMainSwitch(SetupProcess process) throws PssInternalException
    {
        if (!isReady())
        {
            //
            // Infra is not setup yet.
            //
            return true;
        }

        // Compares the process's proxy with the proxy of the registered main installation type.
        if (process.getProxy().equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy()))
        {
            return true;
        }

        return false;
    }

    public void switchToDbLocalJvm(boolean updateRoles) throws PssInternalException
    {
        if (isReady())
        {
            return;
        }

        // The flag is raised before the work, so a nested call during the update returns at once.
        // It is lowered again if the update throws PssInternalException.
        m_pwReady = true;
        boolean local = QueryThreadData.isRunLocal();
        // Forces queries to run locally for the update; the finally block restores the caller's
        // setting.
        QueryThreadData.setRunLocal(true);
        MainThread.setMainThread(true);
        try
        {
            new CacheUpdate().refreshConnections();
            updatePmdb();
            if (updateRoles)
            {
                PredefinedRoles.invoke();
            }
        }
        catch (PssInternalException e)
        {
            m_pwReady = false;
            throw e;
        }
        finally
        {
            QueryThreadData.setRunLocal(local);
        }
        // The marker file is written and caches refreshed only after the database update
        // succeeded.
        setReadyIndication(true);
        new CacheUpdate().updateStandard();
        if (!CommunicationForI3FP.inI3FP)
        {
            CacheUpdate.updateI3fp(false, false, true, true);
        }
    }

    private void copyPools() throws PssInternalException
    {
        String path = "/registry/connection-pools/jdbc/pools/";
        path = path.substring(0, path.length() - 1) + ".xml";
        String specific = "./products/i3fp/main/registry_proxies/proxy" + m_proxy.getId() + path;
        String local = "./products/i3fp" + path;
        new EnhancedFile(specific).copyToFile(local);
    }

    private void updatePmdb() throws PssInternalException
    {
        //
        // Delete installations on this infra (from the previous install ones)
        //
        for (DbInstallation existing : DbInstallations.loadAll(true))
        {
            // Removal runs installations, then servers, then proxies, so records are removed
            // before the ones they point at. cleanDeleted follows each pass.
            existing.delete(false);
        }
        DbInstallation.cleanDeleted();
        //
        // Delete servers on this infra (from the previous install ones)
        //
        for (DbServer existing : DbServers.loadAll(false, true))
        {
            existing.delete(false);
        }
        DbServer.cleanDeleted();
        //
        // Delete proxies on this infra (from the previous install ones)
        //
        for (DbProxy existing : DbProxies.loadAll(false))
        {
            existing.delete(false);
        }
        DbProxy.cleanDeleted();

        //
        // Write proxy info into the proxy file and into PMDB.
        //
        updateLocalProxy(m_proxy.getId());
        m_proxy.add();
        m_server.add();

        m_installationFocal.setProxy(m_proxy);
        // Each installation gets a freshly generated translated id before it is added.
        m_installationFocal.setTranslatedId(DatabaseObjectKeyInteger.getNewId());
        m_installationFocal.add();
        m_installationMain.setProxy(m_proxy);
        m_installationMain.setTranslatedId(DatabaseObjectKeyInteger.getNewId());
        m_installationMain.add();

        //
        // Add SLA proxy translation
        //
        addSlaTranslations();

        //
        // Update the infra DB
        //
        DriverEncryptUpdate drten = new DriverEncryptUpdate();
        drten.setInternalUse(true);
        drten.updateInfraDB();
    }

    public static void updateLocalProxy(int proxyId) throws PssInternalException
    {
        // Stored as plain decimal text; getLocalProxyId reads it back.
        new EnhancedFile("./infra/proxy/id.txt").createWithData(Integer.toString(proxyId));
    }

    public DbInstallation getInstallation(String product, String type) throws PssInternalException
    {
        // Outside bypass mode the result may be null for an unknown product or type.
        DbInstallation installation = getInstallationWorker(product, type);
        if (!m_bypassMode)
        {
            return installation;
        }

        if (installation != null)
        {
            return installation;
        }

        ProductCode productCode = RegisteredProducts.getInstance().produceProduct(product);
        InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallation(type);
        // In bypass mode an unknown pair gets a new installation with fixed id 123 each call. It
        // is neither stored nor kept in the item list.
        installation = createInstallation(123, productCode, installationCode);
        return installation;
    }

    private DbInstallation getInstallationWorker(String product, String type)
    {
        // Only the infrastructure product resolves here; the type picks main or focal.
        if (!RegisteredProductInfrastructure.PRODUCT_CODE.equals(product))
        {
            return null;
        }

        if (RegisteredProductInfrastructure.INSTALLATION_MAIN.equals(type))
        {
            return m_installationMain;
        }
        if (InstallationCode.FOCAL.equals(type))
        {
            return m_installationFocal;
        }
        return null;
    }

    public DbInstallation getInstallationFocal()
    {
        return m_installationFocal;
    }

    /**
     * Ids come from a per-instance counter that starts after the highest loaded item id. An existing item with the same
     * resource code is replaced; only the first match is removed.
     */
    public DbActionItem actionItemCreate(UiMessage resource) throws PssInternalException
    {
        // Each call takes and advances the sequence, so ids keep rising even when an item is
        // replaced.
        DbActionItem item = new DbActionItem(m_itemsSequence++, true);
        item.setUpdateTime(System.currentTimeMillis());
        item.setInstallation(m_installationFocal);
        item.setResource(resource);
        for (Iterator<DbActionItem> items = m_items.iterator(); items.hasNext();)
        {
            DbActionItem existing = items.next();
            // Codes are compared as numbers. For example, with items of codes 5 and 9, creating
            // code 9 removes the old 9 and appends the new one at the end.
            if (existing.getResource().getCode() == resource.getCode())
            {
                items.remove();
                break;
            }
        }
        m_items.add(item);
        return item;
    }

    public boolean actionItemsLoad(ActionItems actionItems, Integer resourceId) throws PssInternalException
    {
        // Once ready, this manager adds nothing and returns false. Otherwise it returns true, even
        // when no item matched.
        if (isReady())
        {
            return false;
        }
        for (DbActionItem dbActionItem : m_items)
        {
            // A null resource id loads every item; otherwise only items with that code.
            if (resourceId != null && dbActionItem.getResource().getCode() != resourceId.intValue())
            {
                continue;
            }
            ActionItem item = new ActionItem(dbActionItem);
            actionItems.add(item, false, true);
        }
        return true;
    }

    public ActionItems actionItemsList(Element request) throws PssInternalException
    {
        LinkedList<Integer> ids = null;
        if (request != null)
        {
            // A null request lists every item; otherwise only the ids the request names.
            ids = ActionItems.getItemsIds(request);
        }
        ActionItems items = new ActionItems();
        for (DbActionItem dbActionItem : m_items)
        {
            if (request != null && !ids.contains(Integer.valueOf(dbActionItem.getId())))
            {
                continue;
            }
            ActionItem item = new ActionItem(dbActionItem);
            items.add(item, false, true);
        }
        return items;
    }

    public void actionItemsCommit(SetupProcess process) throws PssInternalException
    {
        // Items are logged, then saved with the parameters, then the main cache is refreshed.
        actionItemsLog();
        saveParametersAndItems(process);
        CacheUpdate.updateMain(false, false, true, true);
    }

    private void saveParametersAndItems(SetupProcess process) throws PssInternalException
    {
        String parameters = process.getParameters().toStringWithSeparator(false);
        // Parameters are stored encrypted; reRunFwSetup decrypts them.
        parameters = new I3Encrypt().encrypt(parameters);
        (new EnhancedFile("./products/i3fp/db/parameters.txt")).createWithData(parameters);
        XmlSyntaxParameters xmlSyntax = new XmlSyntaxParameters();
        // The root element's name is never read back, since loadItems only walks its children.
        Element root = new Element("dummy");
        for (Iterator<DbActionItem> itemIterator = m_items.iterator(); itemIterator.hasNext();)
        {
            DbActionItem databaseObject = itemIterator.next();
            root.addContent(databaseObject.toXml(xmlSyntax));
        }
        new XmlPrinter(root).print("./products/i3fp/db/items.xml");
    }

    private void actionItemsLog() throws PssInternalException
    {
        for (DbActionItem dbActionItem : m_items)
        {
            ActionItem item = new ActionItem(dbActionItem);
            String text = item.getDisplayText(UiLanguage.DEFAULT, false);
            // Writes one history entry per pending item, using its default-language display text.
            ActionItemLogger.getHistoryLogger().config("1002507", "action item pending", new Object[] { text });
        }
    }

    public void actionItemHandled(DbActionItem dbActionItem, GuiApi guiApi) throws PssInternalException
    {
        // The setup is replayed first because it reads parameters.txt; only then are the saved
        // parameters and items deleted.
        ActionItems items = reRunFwSetup();
        (new File("./products/i3fp/db/parameters.txt")).delete();
        (new File("./products/i3fp/db/items.xml")).delete();
        // Only items whose resource code matches the handled item are performed, as the admin
        // user.
        items.filterByResourceId(dbActionItem.getResource().getCode()).invokePerformed(false, null,
                                                                                      UiLanguage.DEFAULT,
                                                                                      ADMIN_USER_ID, false);
        if (GuiApi.isGuiMode(guiApi))
        {
            items.saveToSession(guiApi);
        }
    }

    private ActionItems reRunFwSetup() throws PssInternalException
    {
        String data = new EnhancedFile("./products/i3fp/db/parameters.txt").getAllData();
        data = new I3Encrypt().decrypt(data);
        Parameters parameters = Parameters.fromStringWithSeparator(data);
        SetupProcessFramework process = new SetupProcessFramework();
        process.init(parameters, null);
        // Passes false so the switch happens even when the saved parameters request a manual
        // schema.
        switchToDb(process, false);
        // Reruns setup from the saved parameters as the admin user. The result is cast to the
        // framework process to reach its action items.
        process = (SetupProcessFramework) SetupProcess.produceAndRun(parameters, null, Integer.valueOf(
                ADMIN_USER_ID), true);
        ActionItems items = process.getActionItems();
        return items;
    }

    public static int getLocalProxyId() throws PssInternalException
    {
        String proxyIdString = new EnhancedFile("./infra/proxy/id.txt").getAllData();
        // Fails with NumberFormatException if the id file holds anything but a plain integer,
        // including surrounding whitespace.
        int proxyId = Integer.parseInt(proxyIdString);
        return proxyId;
    }

    public static void setReadyForce()
    {
        m_forceReady = true;
    }

    private void addSlaTranslations() throws PssInternalException
    {
        // Covers every SLA definition and rule, keyed by simple class name.
        for (DbSlaDefinition dbDefinition : DbSlaDefinitions.loadAll(false))
        {
            addTranslationIfNotExist(DbSlaDefinition.class.getSimpleName(), dbDefinition.getId());
        }
        for (DbSlaRule dbRule : DbSlaRules.loadAll())
        {
            addTranslationIfNotExist(DbSlaRule.class.getSimpleName(), dbRule.getId());
        }
    }

    private void addTranslationIfNotExist(String className, int entityId) throws PssInternalException
    {
        // Looked up per proxy, entity id and class name, so running this again adds nothing new.
        DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.load(m_proxy, entityId, className, false);
        if (dbProxyTranslatedId != null)
        {
            //
            // Translation exists in PMDB - so not adding;
            //
            return;
        }
        dbProxyTranslatedId = new DbProxyTranslatedId(m_proxy, entityId, className, true);
        // Maps the entity to the same id on the proxy side.
        dbProxyTranslatedId.setIdProxy(entityId);
        dbProxyTranslatedId.add();
    }
}
