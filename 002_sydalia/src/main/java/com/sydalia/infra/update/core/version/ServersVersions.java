package com.sydalia.infra.update.core.version;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.list.ObjectWithParametersList;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.server.Server;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.infra.update.core.server.ServerUpdatePairList;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;

import org.jdom.Element;

/**
 * This class is used to retrieve the i3 version of servers<br>
 * The version information is provided by the i3 installations of all servers
 * AND the update packages installed on them<br>
 **/
public class ServersVersions
{
  /**
   * Keyed by the server object; lookup by id scans the keys instead.
   */
  private HashMap<DbServer, ServerVersion> m_servers;

  private long m_constructionTime;

  /** default constructor - shows by highest version */
  public ServersVersions() throws PssInternalException
  {
    this(true);
  }

  /** constructor - used by main thread UI */
  public ServersVersions(boolean isShowByHighestVersion) throws PssInternalException
  {
    // Built only on the main thread of the main server, since it reads the installations and
    // update records locally.
    MainThread.verifyMainThread();
    MainInformation.verifyMainServer();
    m_constructionTime = System.currentTimeMillis();

    m_servers = new HashMap<DbServer, ServerVersion>();
    // Installations must be loaded first: updates only adjust servers already in the map, and
    // getServer throws for a server that has none.
    loadInfraInstallations();
    updateInstallationByUpdates(isShowByHighestVersion);

    // servers below the highest known version are marked as requiring apply
    if (isShowByHighestVersion)
    {
      // Runs last so the highest version reflects all updates already applied.
      updateForNonUpgradeProxies();
    }
  }

  /** update the latest version for each server based on the updates */
  private void updateInstallationByUpdates(boolean isShowByHighestVersion) throws PssInternalException
  {
    // act from oldest to newest - so what ever is found newer shall overwrite the past
    for (Update update : KnownUpdates.getInstance().getUpgradesSortedFromOldToNew())
    {
      if (!update.isInstalledOnAnyServer())
      {
        // not to be applied on any server
        continue;
      }
      ServerUpdatePairList items = update.getServersPerUpdate(this);
      for (ServerUpdatePair item : items)
      {
        // By default only the highest record per server counts; with false every record is applied
        // in order.
        if (item.isUpdateVersionRequired(isShowByHighestVersion))
        {
          // update only if this package shall be used - by default only highest records
          // unless requested to work with all records
          ServerVersion serverVersion = getServer(item.getServer());
          serverVersion.update(item);
        }
      }
    }
  }

  /** retrieve all registered i3 installations and their version */
  private void loadInfraInstallations() throws PssInternalException
  {
    for (DbInstallation item : UpdatesCache.getInstallations(RegisteredProductInfrastructure.PRODUCT_CODE))
    {
      UpdateVersion version = new UpdateVersion(item.getVersion());
      ServerVersion serverVersion = new ServerVersion(version, item);
      m_servers.put(item.getServer(), serverVersion);
    }
  }

  /**
   * a server which is up to date but at a version lower than the highest
   * version of all servers is marked as requiring apply
   **/
  private void updateForNonUpgradeProxies()
  {
    // find the highest version
    UpdateVersion proxiesHighestVersion = null;
    // The highest version over all servers; stays null only when there are no servers, and then
    // the second loop does nothing.
    for (ServerVersion serverVersion : m_servers.values())
    {
      if (proxiesHighestVersion == null || proxiesHighestVersion.isLowerThan(serverVersion.getVersion()))
      {
        proxiesHighestVersion = serverVersion.getVersion();
      }
    }

    // update all up to date servers where the version is lower than the highest available
    for (ServerVersion serverVersion : m_servers.values())
    {
      if (serverVersion.getStatus().isUpToDate())
      {
        // For example servers at 1.2.3 and 1.3.0 both up to date: the first is marked as requiring
        // apply.
        if (serverVersion.getVersion().isLowerThan(proxiesHighestVersion))
        {
          serverVersion.setStatus(ServerStatus.APPLY_REQUIRED);
        }
      }
    }

  }

  /** retrieve version of a specific server */
  public UpdateVersion getServerVersion(Server server) throws PssInternalException
  {
    return getServerVersion(server.getServer());
  }

  /** retrieve version of a server by id */
  public UpdateVersion getServerVersion(int serverId) throws PssInternalException
  {
    return getServer(serverId, true).getVersion();
  }

  /** retrieve server object */
  public ServerVersion getServer(DbServer dbServer) throws PssInternalException
  {
    return getServer(dbServer, true);
  }

  /** retrieve server object by server id */
  public ServerVersion getServer(int serverId, boolean mandatory) throws PssInternalException
  {
    // Linear search by id; returns the first server with that id.
    ServerVersion item = null;
    for (DbServer server : m_servers.keySet())
    {
      if (server.getId() == serverId)
      {
        item = m_servers.get(server);
        break;
      }
    }
    String details = "server id " + serverId;
    return getVersionAndCheck(item, mandatory, details);
  }

  /** retrieve server object by db server */
  public ServerVersion getServer(DbServer dbServer, boolean mandatory) throws PssInternalException
  {
    ServerVersion serverVersion = m_servers.get(dbServer);
    String details = "server id " + dbServer.getId() + " name " + dbServer.getName();
    return getVersionAndCheck(serverVersion, mandatory, details);
  }

  private ServerVersion getVersionAndCheck(ServerVersion serverVersion, boolean mandatory, String serverDetails) throws PssInternalException
  {
    // When not mandatory a missing server yields null to the caller.
    if (!mandatory)
    {
      return serverVersion;
    }
    if (serverVersion != null)
    {
      return serverVersion;
    }

    // The error lists every known server and the construction time to show whether the snapshot
    // was stale.
    StringBuffer servers = new StringBuffer();
    for (DbServer server : m_servers.keySet())
    {
      servers.append(server.getId() + ":" + server.getName() + " ");
    }
    throw new InfraException(null, serverDetails + " not found\n" + "created at: " + new EnhancedTime(m_constructionTime).getTimeForTextMessage() + "\n"
        + "existing servers are: " + servers);
  }

  /** retrieve version of the specified server */
  public UpdateVersion getServerVersion(DbServer dbServer) throws PssInternalException
  {
    return getServer(dbServer).getVersion();
  }

  /** retrieve version of main server */
  public UpdateVersion getMainServerVersion() throws PssInternalException
  {
    // Off the main thread the main server's installation is not local, so the focal installation's
    // server is used.
    if (MainThread.isMainThread())
    {
      return getServerVersion(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
    } else
    {
      DbServer i3fp = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer();
      return getServerVersion(i3fp);
    }
  }

  /**
   * Message and action item code shared by the created item and the lookup that deletes older
   * ones.
   */
  public static final int APPLY_DUE_TO_UPDATE_FOR_ALL_SERVERS = 23032;

  /** is action required at least on one server - it needs updates */
  public boolean isActionRequired() throws PssInternalException
  {
    for (ServerVersion item : m_servers.values())
    {
      if (item.isActionRequired())
      {
        return true;
      }
    }
    return false;
  }

  /** print all versions */
  public void print(UiLanguage language, Element request, PrintStream output) throws PssInternalException
  {
    ObjectWithParametersList<ServerVersion> list = new ObjectWithParametersList<ServerVersion>();
    list.setConfiguration(language);
    list.addAll(m_servers.values());
    list.handleListOrFilterRequest(request, output, null, null, null, null);
  }

  /** generate action items for versions */
  public ActionItem handleActionItems() throws PssInternalException
  {
    // Comma-separated names of servers not up to date, e.g. "a,b".
    String servers = "";
    for (ServerVersion item : m_servers.values())
    {
      if (item.getStatus().isUpToDate())
      {
        continue;
      }
      if (!servers.equals(""))
      {
        servers = servers + ",";
      }
      servers = servers + item.getServer().getName();
    }
    // remove the old action items
    ActionItems items = ActionItems.getPendingItems(APPLY_DUE_TO_UPDATE_FOR_ALL_SERVERS);
    items.invokeDelete();

    if (servers.equals(""))
    {
      return null;
    }

    // The main server must be in the map here, otherwise getUpdate throws.
    ServerVersion mainItem = m_servers.get(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
    ActionItemOrigin partApply = ActionItemOrigin.INSTALL;
    String relatedId = "";
    // With an update on the main server the item points to that update; otherwise it is attributed
    // to installation.
    if (mainItem.getUpdate() != null)
    {
      relatedId = mainItem.getUpdate().getId().toString();
      partApply = ActionItemOrigin.UPDATE;
    }
    UiMessage message = new UiMessage(APPLY_DUE_TO_UPDATE_FOR_ALL_SERVERS);
    message.setParameter("servers", servers);
    message.setParameter("i3-version", getMainServerVersion().toString());
    DbInstallation dbInstallation = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation();
    ActionItem item = new ActionItem(dbInstallation, null, partApply, relatedId, message, null);
    item.add();
    return item;
  }

  /** is this server up to date?? */
  public boolean isServerUptoDate(DbServer dbServer) throws PssInternalException
  {
    if (getServer(dbServer).getStatus().isUpToDate())
    {
      return true;
    } else
    {
      return false;
    }
  }

  /** retrieve the servers which are a part of the i3 system */
  public Collection<ServerVersion> getServers()
  {
    return m_servers.values();
  }

  /** retrieve nice string */
  @Override
  public String toString()
  {
    // Servers listed one per line.
    return "versions:\n" + new EnhancedSet<ServerVersion>(m_servers.values()).toNiceString("\n");
  }

  /** list of server update pairs ... to display servers grid */
  public ServerUpdatePairList getServerUpdatePairs(String upgradeVersion) throws PssInternalException
  {
    ServerUpdatePairList relevantList=new ServerUpdatePairList();
    for(ServerVersion module:m_servers.values())
    {
      relevantList.add(module.toServerUpdatePair(upgradeVersion));
    }
    return relevantList;
  }

}
