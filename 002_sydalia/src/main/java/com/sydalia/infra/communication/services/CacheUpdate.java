package com.sydalia.infra.communication.services;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.actionitem.core.dependency.SpecificDependency;
import com.sydalia.infra.actionitem.core.dependency.cluster.ClusterActionItemsDependency;
import com.sydalia.infra.actionitem.core.registry.ActionItemRegistry;
import com.sydalia.infra.agents.core.CachedAgents;
import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.infra.communication.core.RelayAliasTranslator;
import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.registry.MainRegistrySettings;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.editor.core.RegistryEditorPermissions;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.roles.core.RolesCache;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.sts.core.i3fp.CorrelationServersPullTask;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.infra.thin.core.server.ThinCache;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.infra.tree.core.technology.InstancesAdditionalParameters;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.insight.smartlink.nrt.SmartLinkServersPullTask;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.retriever.PredefinedQueriesLoader;
import com.sydalia.shared.util.communication.AliasTranslator;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.communication.TargetRouter;
import com.sydalia.shared.util.db.tables.InfraTables;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LoggerUpdate;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Server class for performing cache update
 * <p>
 * Server class and methods to support force of cache update.<br>
 * Cache update is used in configuration save in GUI to force server side to update data impacted by
 * configuration.<br>
 * As well in Server side to handle cache update behavior.
 * 
 */
public class CacheUpdate implements ServerClassInterface
{
  /**
   * Service identification
   */
  public static final String SERVICE_ID = "in-update-all";
  /**
   * Element names of the request XML. serverClassFunction reads them and the static
   * update(ClientRequestor, ...) writes them, so both sides must use the same names.
   */
  private static final String INCLUDE_LISTENERS = "include-listeners";
  private static final String RUN_SYNC = "run-sync";
  private static final String LOCAL_ONLY = "local-only";
  private static final String PMDB_MANAGER = "pmdb-manager";
  /**
   * Last cache update time
   */
  private static volatile long m_cacheUpdate = 0;

  /**
   * Main method for running server class action
   * <p>
   * In case there is indication for listeners cache-update they will also be going for cache-update<br>
   * The sync indication is passed on to the users cache refresh<br>
   * Returned xml will have OK root element<br>
   * runs in server side
   */
  @Override
  public void serverClassFunction(ServerClassDataInterface myData) throws Exception
  {
    Document request = myData.getXml();
    Element root = request.getRootElement();
    boolean includeListeners = XmlUtility.getChildTextAsBooleanWithDefault(root, INCLUDE_LISTENERS, false);
    // An absent run-sync element counts as true. The other three flags count as false when absent.
    boolean runSync = XmlUtility.getChildTextAsBooleanWithDefault(root, RUN_SYNC, true);
    boolean localOnly = XmlUtility.getChildTextAsBooleanWithDefault(root, LOCAL_ONLY, false);
    boolean updatePmdbManager = XmlUtility.getChildTextAsBooleanWithDefault(root, PMDB_MANAGER, false);
    update(includeListeners, runSync, localOnly, updatePmdbManager);
    // create results xml to contain result value
    Document doc = new Document(new Element("OK"));
    // The reply is always an empty OK element. A failure inside update propagates as an exception
    // instead of being reported in the XML.
    myData.putXml(doc);
  }

  /**
   * Get last cahce update time in milliseconds from EPOC
   * <p>
   * First cache update time will return 0
   * 
   * @return last cache update time
   */
  public static long getCahceUpdateTime()
  {
    // Read without locking. The field is volatile, so other threads see the last time written. It
    // stays 0 until the first update runs.
    return m_cacheUpdate;
  }

  /**
   * Update the server cache with standanrd parms
   * <p>
   * No listeners update, sync enabled, proxies updated
   * 
   * @throws PssInternalException Exception during cache update process
   */
  public void updateStandard() throws PssInternalException
  {
    // localOnly is false, so once the pmdb is ready the main JVM also forwards the update to every
    // other proxy.
    update(false, true, false, false);
  }

  /**
   * Update the server cache with local only
   * <p>
   * No sync indication, and no need to update listener i3fp as well, other indications default
   * 
   * @throws PssInternalException Exception during cache update process
   */
  public void updateLocalOnly() throws PssInternalException
  {
    // localOnly true makes refreshCommunication stop after clearing local caches, so nothing is
    // sent to proxies or listeners.
    update(false, false, true, false);
  }

  /**
   * Update the server cache with all given parms
   * 
   * @param includeListeners Do we need to update also listeners i3fp cache
   * @param runSync Do we need to enable the sync quartz jobs
   * @param localOnly Do we need to update only local cache and not all listeners
   * @param updatePmdbManager Do we update also pmdb manager information
   * @throws PssInternalException Exception during cache update process
   */
  public void update(boolean includeListeners, boolean runSync, boolean localOnly, boolean updatePmdbManager)
      throws PssInternalException
  {
    // The timestamp is taken before any refresh step, so it advances even if a later step throws
    // and leaves the remaining caches unrefreshed.
    m_cacheUpdate = System.currentTimeMillis();
    // The pmdb refresh must run first, because refreshCommunication checks PmdbManager readiness
    // to decide whether to forward the update.
    refreshPmdb(updatePmdbManager);
    // The steps run in sequence with no error handling between them. An exception from any step
    // skips every later one, including the final log line.
    refreshCommunication(localOnly, includeListeners);
    refreshAgents();
    refreshRegistryProxySpecific();
    refreshLogger();
    refreshConnections();
    refreshQueries();
    refreshResources();
    refreshSetup();
    refreshUpdate();
    // runSync only has an effect here. refreshUsers does nothing outside I3FP.
    refreshUsers(runSync);
    refreshTree();
    refreshActionItems();
    refreshMain();
    refreshLdap();
    refreshThin();
    refreshSts();
    refreshEditor();
    // log at fine level refresh of infra cache
    new CommunicationLogger(null).logFine("1000197", "infra cache updated", null, null);
  }

  /**
   * Update the registry editor cache related to user permission
   * 
   * @throws PssInternalException Exception during refresh
   */
  private void refreshEditor() throws PssInternalException
  {
    RegistryEditorPermissions.clearCahce();
  }

  /**
   * refresh the pmdb manager object
   * 
   * @param updatePmdbManager indication about updating also pmdb manager
   * @throws PssInternalException issue in refresh the pmdb manager
   */
  private void refreshPmdb(boolean updatePmdbManager) throws PssInternalException
  {
    PmdbManager.clearCache(updatePmdbManager);
  }

  /**
   * Update sts cache due to configuration changes
   * <p>
   * Cache registry Sts Settings, Sts task pool, and Sts formulas cache
   * 
   * @throws PssInternalException Error in sts cache update operation
   */
  private void refreshSts() throws PssInternalException
  {
    StsLogger.getLoader().finer("1001347", "Handling request for Updating STS task pools.", null);
    StsRegistrySettings.refresh();
    ServersPullTask.clearCacheGeneral();
    CorrelationServersPullTask.clearCacheCorrelation();
    SmartLinkServersPullTask.clearCacheSmartlink();
    InfraTables.clear();
  }

  /**
   * Upadate the thin server settings
   * 
   * @throws PssInternalException Error in thin cache update operation
   */
  private void refreshThin() throws PssInternalException
  {
    ThinRegistrySettings.refresh();
    ThinCache.clearCache();
    ThinInstance.reset();
  }

  /**
   * Refresh connection manager pools
   * 
   * @throws PssInternalException Error in connection manager cache update operation
   */
  public void refreshConnections() throws PssInternalException
  {
    ConnectionManager.getInstance().refreshPools(null, false);
  }

  /**
   * Clear main static caches
   * 
   * @throws PssInternalException Exception in cache update operation
   */
  private void refreshMain() throws PssInternalException
  {
    MainRegistrySettings.refresh();
    MainRegistryDetails.clearCache();
    MainInformation.clearCache();
  }

  /**
   * Refresh action items information
   * 
   * @throws PssInternalException Exception in cache update operation
   */
  private void refreshActionItems() throws PssInternalException
  {
    ActionItemRegistry.refresh();
    ClusterActionItemsDependency.clearCache();
    SpecificDependency.clearCache();
  }

  /**
   * Clear setup static caches
   * 
   * @throws PssInternalException Exception in cache update operation
   */
  private void refreshSetup() throws PssInternalException
  {
    SetupRegistrySettings.refresh();
    DistributionSource.clearCache();
    RegisteredProducts.clearCache();
  }

  /**
   * Clear update static caches
   * 
   * @throws PssInternalException Exception in cache update operation
   */
  public void refreshUpdate() throws PssInternalException
  {
    KnownUpdates.clearCache();
    UpdateRegistrySettings.refresh();
    UpdatesCache.clearCache();
  }

  /**
   * Refresh registry proxy specific cache
   * 
   * @throws PssInternalException Exception in cache clear process
   */
  private void refreshRegistryProxySpecific() throws PssInternalException
  {
    RegistryProxySpecificFiles.refresh();
  }

  /**
   * Refresh resources/ UI messages / labels
   * 
   * @throws PssInternalException Exception in cache clear process
   */
  private void refreshResources() throws PssInternalException
  {
    UiMessageConstants.clearCache();
  }

  /**
   * Refresh LDAP data
   * 
   * @throws PssInternalException Exception in cache clear process
   */
  private void refreshLdap() throws PssInternalException
  {
    LDAPServices.clearCache();
  }

  /**
   * refresh logger caches
   * 
   * @throws PssInternalException Exception in cache clear process
   */
  public void refreshLogger() throws PssInternalException
  {
    LoggerUpdate.relauchRegistryThread();
    new LoggerUpdate().updateLoggers(true);
  }

  /**
   * Refresh agents cache
   * 
   * @throws PssInternalException Exception in cache clear process
   */
  public void refreshAgents() throws PssInternalException
  {
    CachedAgents.clearCache();
  }

  /**
   * Update all communication layer parameters, will work on local only
   * 
   * @throws PssInternalException Exception communication layer cache refresh
   */
  public void refreshCommunication() throws PssInternalException
  {
    // Shorthand for local-only: only the communication caches are cleared and no request is sent.
    refreshCommunication(true, false);
  }

  /**
   * Update all communication layer parameters where actual work or sending of client request depends on local only flag
   * 
   * @param localOnly if true do not send any requests on, else work on listeners (also)
   * @param includeListeners if true include also listeners in update(this is only when not local only)
   * @throws PssInternalException Exception during refresh communication
   */
  public void refreshCommunication(boolean localOnly, boolean includeListeners) throws PssInternalException
  {
    MessageParms.clearCache();
    TargetRouter.clearCache();
    RelayAliasTranslator.clearCache();
    CachedParameters.clearCache();
    AliasTranslator.clearCache();
    SiteConfigParms.clearCache();
    CryptStreamFactory.clearCache();
    // These local caches are always cleared, before the readiness and local-only checks. They are
    // fresh even when nothing is forwarded.
    CommunicationConsts.reset();
    // while the pmdb is not ready, do not go on to proxies and listeners updates
    if(!PmdbManager.getInstance().isReady())
    {
      // Before the pmdb is ready the DB lookups for proxies and listeners cannot be used, so only
      // the local clear happens.
      return;
    }
    // for those local only on local side nothing to update
    if(localOnly)
      return;
    // updateProxies sets the main-thread flag to true and updateListeners sets it to false. The
    // caller's value is saved here and restored in finally, even if forwarding throws.
    boolean main = MainThread.isMainThread();
    try
    {
      // in main server, update all proxies cache
      updateProxies(includeListeners);
      // If running in i3fp and requested update including listenrs, do it
      if(includeListeners)
        updateListeners();
    }
    finally
    {
      MainThread.setMainThread(main);
    }
  }

  /**
   * Update all site proxies
   * 
   * @param includeListeners if true include also listeners cache update
   * @throws PssInternalException error in listeners handling
   */
  private void updateProxies(boolean includeListeners) throws PssInternalException
  {
    // proxies are updated only from the main jvm
    if(!MainThread.isMainJvm())
    {
      // Only the main JVM forwards to proxies. Other JVMs return here without sending anything.
      return;
    }
    // we set it as main jvm, in order for proxies call to work
    MainThread.setMainThread(true);
    // get the main installation
    DbInstallation mainInstallation = DbInstallation.loadByProductAndTypeUnique(
        RegisteredProductInfrastructure.PRODUCT_CODE, RegisteredProductInfrastructure.INSTALLATION_MAIN, false, false);
    // if there are not loaded yet in DB, no reason to send forward any update.
    if(mainInstallation == null)
    {
      // A null result means the infrastructure main installation is not in the DB yet, so no proxy
      // can be found to update.
      return;
    }
    // iterate on all proxies, skipping the main area (local server)
    for(DbProxy dbProxy : DbProxies.loadAll(false))
    {
      // The main installation's own proxy is the local server, whose caches this call is already
      // refreshing. Sending to it would repeat the work.
      if(dbProxy.equals(mainInstallation.getProxy()))
      {
        continue;
      }
      // send request to proxy and signal it to force update
      try
      {
        // Each proxy is contacted directly by name and port with localOnly false. A failure is
        // logged and the loop moves on, so one bad proxy never stops the rest.
        updateListener(dbProxy.getFullName(), dbProxy.getPort(), null, false, false);
      }
      catch (Exception e)
      {
        // Do not handle errors in proxies, only log them
        new CommunicationLogger("local-run").logFine("error updating proxy" + dbProxy.getAlias(), e);
      }
    }
  }

  /**
   * Update all listeners as possible
   * 
   * @throws PssInternalException error in listeners handling
   */
  private void updateListeners() throws PssInternalException
  {
    // Listener forwarding only happens inside I3FP. Elsewhere includeListeners has no effect.
    if(!CommunicationForI3FP.inI3FP)
      return;
    // We need to act as listener
    MainThread.setMainThread(false);
    // get the local database server
    DbServer i3fpServer = new SiteConfigParms().getLocalDbServer();
    // update install of type ba - need to send update request to this as well in order to handle.
    updateListeners(i3fpServer.getProxy(), RegisteredProductInfrastructure.INSTALLATION_BA);
    // update focal installs
    updateListeners(i3fpServer.getProxy(), InstallationCode.FOCAL);
    // Update alert point
    updateListeners(i3fpServer.getProxy(), RegisteredProductAlertsPoint.INSTALLATION_POINT);
  }

  /**
   * Update all listeners as possible for specific proxy
   * 
   * @param dbProxy Proxy to communication over
   * @param dbServerType Listener type for refresh
   * @throws PssInternalException error in listeners handling
   */
  private void updateListeners(DbProxy dbProxy, InstallationCode dbServerType) throws PssInternalException
  {
    // For all listeners, send cache update request
    for(DbInstallation listener : DbInstallations.loadByProxyAndType(dbProxy, dbServerType, false))
    {
      // skip focal installs of the infra product
      if(listener.getProduct().getCode().equals(CommunicationConsts.PRODUCTCODE_INFRA)
          && InstallationCode.FOCAL.equals(listener.getType().getCode()))
      {
        // Focal installations of the infrastructure product are excluded. Focal installations of
        // other products are still updated.
        continue;
      }
      try
      {
        ClientRequestor requestor = new ClientRequestor(SERVICE_ID, "/install_id/" + listener.getId());
        // The listener gets localOnly true, so it clears its own caches but does not forward
        // again. This stops requests from bouncing between servers.
        update(requestor, false, false, true, false);
      }
      catch (PssInternalException e)
      {
        // Do not handle errors in listeners, only log them
        new CommunicationLogger("local-run")
            .logFine("Unable to update " + listener.getNiceDescription() + " communication cache.", e);
      }
    }
  }

  /**
   * Refresh: users cached data: roles, permissions and sessions
   * 
   * @param runSync sync indication passed on to the roles cache
   * @throws PssInternalException Exception cache update process
   */
  private void refreshUsers(boolean runSync) throws PssInternalException
  {
    // Roles are only cached inside I3FP, so outside it the runSync flag is ignored.
    if(!CommunicationForI3FP.inI3FP)
      return;
    // clear cached roles of users
    RolesCache.clearCache(false, runSync, null);
  }

  /**
   * Update queries cache
   * 
   * @throws PssInternalException Exception cache update process
   */
  private void refreshQueries() throws PssInternalException
  {
    PredefinedQueriesLoader.getInstance().refresh();
  }

  /**
   * Update tree cache
   * 
   * @throws PssInternalException Exception cache update process
   */
  public void refreshTree() throws PssInternalException
  {
    InstancesAdditionalParameters.clearCache();
  }

  /**
   * Send cache update with default values to given listener
   * 
   * @param server details of the listener to update
   * @param alternativeEncryptionFolder alternative encryption folder
   * @param localOnly whether to update only local info
   * @throws PssInternalException error in cache update request
   */
  public static void updateListener(DbServer server, String alternativeEncryptionFolder, boolean localOnly)
      throws PssInternalException
  {
    // send request to proxy and signal it to force update
    updateListener(server.getFullName(), server.getPort(), alternativeEncryptionFolder, false, localOnly);
  }

  /**
   * Send cache update with all parms to given listener
   * 
   * @param fullName full name of the server to contact
   * @param port port of alive socket
   * @param alternativeEncryptionFolder alternative encryption folder
   * @param includeListeners include listeners or not
   * @param localOnly whether to update only local info
   * @throws PssInternalException error in cache update request
   */
  public static void updateListener(String fullName, int port, String alternativeEncryptionFolder,
      boolean includeListeners, boolean localOnly) throws PssInternalException
  {

    // set the target where request will be sent
    ClientRequestor requestor = new ClientRequestor(SERVICE_ID, fullName, port);
    requestor.setEncryptionFolder(alternativeEncryptionFolder);

    // Send cache update request with force update
    update(requestor, includeListeners, false, localOnly, false);
  }

  /**
   * Update by alias of target server
   * 
   * @param alias The address for routing client request
   * @throws PssInternalException Exception in cache update call
   */
  public static void updateAlias(String alias) throws PssInternalException
  {
    ClientRequestor requestor = new ClientRequestor(SERVICE_ID, alias);
    // Routing is by alias. localOnly true keeps the target from forwarding further.
    update(requestor, false, false, true, false);
  }

  /**
   * Call server to update its cache with standard indications for current communication cache update
   * 
   * @throws PssInternalException Error in signaling listener to update cache
   */
  public static void updateMainStandard() throws PssInternalException
  {
    // The same flags as updateStandard, sent to the main server when running outside the main JVM.
    updateMain(false, true, false, false);
  }

  /**
   * Call server to update its cache with given indications for current communication cache update
   * 
   * @param includeListeners Do we need to update listeners i3fp cache
   * @param runSync Do we enable the sync thread
   * @param localOnly whether to update only local info
   * @param updatePmdbManager update also pmdb manager
   * @throws PssInternalException Error in signaling listener to update cache
   */
  public static void updateMain(boolean includeListeners, boolean runSync, boolean localOnly, boolean updatePmdbManager)
      throws PssInternalException
  {
    // if running in the main jvm do cache update directly
    if(MainThread.isMainJvm())
    {
      // Do direct cache update
      new CacheUpdate().update(includeListeners, runSync, localOnly, updatePmdbManager);
    }
    else
    {
      // Get client with main set
      ClientRequestor clientRequestor = new ClientRequestor(SERVICE_ID, "/main");
      // Do update or log warning
      update(clientRequestor, includeListeners, runSync, localOnly, updatePmdbManager);
      // do local cache update as well
      new CacheUpdate().updateLocalOnly();
    }
  }

  /**
   * Update i3fp cache with given indications for current communication cache update
   * 
   * @param includeListeners Do we need to update listeners i3fp cache
   * @param runSync Do we enable the sync thread
   * @param localOnly whether to update only local info
   * @param updatePmdbManager update also the pmdb manager
   * @throws PssInternalException Error in signaling listener to update cache
   */
  public static void updateI3fp(boolean includeListeners, boolean runSync, boolean localOnly, boolean updatePmdbManager)
      throws PssInternalException
  {
    // Get client for the i3fp
    ClientRequestor clientRequestor = new ClientRequestor(SERVICE_ID);
    // Do update
    update(clientRequestor, includeListeners, runSync, localOnly, updatePmdbManager);
  }

  /**
   * Call server with given client requestor, decide on server to call by target set in requestor, with given indications for
   * current communication cache update
   * 
   * @param requestor Client requestor with target set for the server to update
   * @param includeListeners Do we need to update listeners i3fp cache
   * @param runSync Do we enable the sync thread
   * @param localOnly whether to update only local info
   * @param updatePmdbManager update pmdb manager
   * @throws PssInternalException Error in signaling listener to update cache
   */
  private static void update(ClientRequestor requestor, boolean includeListeners, boolean runSync, boolean localOnly,
      boolean updatePmdbManager) throws PssInternalException
  {
    // try to send update request.
    // there are times that the request will fail in the purpose of handling proxy down
    try
    {
      // Create request xml with parms
      Element root = new Element("root");
      // The flags travel as "true"/"false" text, the form serverClassFunction parses back with its
      // defaults.
      root.addContent(new Element(INCLUDE_LISTENERS).setText(Boolean.toString(includeListeners)));
      root.addContent(new Element(RUN_SYNC).setText(Boolean.toString(runSync)));
      root.addContent(new Element(LOCAL_ONLY).setText(Boolean.toString(localOnly)));
      root.addContent(new Element(PMDB_MANAGER).setText(Boolean.toString(updatePmdbManager)));
      // Get client to send request by
      ClientData clientData = new ClientData(new Document(root));
      // The timeout is capped at 30000 ms (30 seconds) only without listeners. With listeners the
      // requestor's existing timeout is kept, since the target then forwards to every listener
      // before replying.
      if(!includeListeners)
      {
        // set timeout to 30 seconds only when not including listeners
        requestor.setTimeout(30000);
      }
      // Send request and get resopnse
      requestor.setEncrypt(false);
      // Sent unencrypted, like the other internal service requests in this package.
      clientData = requestor.sendAndReceive(clientData);
      clientData.getReturnedXml();
    }
    catch (Exception e)
    {
      // If error is connect error, return info and not fail
      if(CommunicationConnectException.isConnectError(e))
      {
        // A target that cannot be reached is expected, for example a proxy that is down, and is
        // logged only at fine level. Other errors become a warning. Neither is rethrown, so
        // callers never see a remote update failure.
        new CommunicationLogger(null).logFine("listener is down " + requestor.getRoutingDetails(), e);
        return;
      }
      // Log to log error could not get cache updated
      new CommunicationLogger(null).logWarning("1000015", "ignoring error update of server", null, e);
    }
  }
}
