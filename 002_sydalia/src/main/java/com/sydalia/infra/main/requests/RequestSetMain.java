/*
 * Makes this JVM the main one or points it at a remote main. It backs up first and marks the
 * thread as main. When main is not local, it rebinds local state to the given proxy id with
 * queries forced local. It then saves the main host and port to the registry, clears cached main
 * details, refreshes standard caches and records whether main is local.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.main.core.registry.MainRegistryDetails;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.QueryThreadData;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.main.MainInformation;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestSetMain implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "set-main";

  public static final String IS_LOCAL = "is-local";
  public static final String PROXY_ID = "proxy-id";

  public void doWork(Element request, Element response) throws PssInternalException
  {
    BackupTask.backup();
    MainThread.setMainThread(true);
    boolean isLocal = XmlUtility.getChildTextMandatoryAsBoolean(request, IS_LOCAL);
    int proxyId = XmlUtility.getChildTextMandatoryAsInt(request, PROXY_ID);
    if (!isLocal)
    {
      // The previous run-local setting is saved and restored in finally, so the thread's query
      // mode returns even if proxy handling throws.
      boolean localQueries = QueryThreadData.isRunLocal();
      QueryThreadData.setRunLocal(true);
      try
      {
        handleItemsOnProxy(proxyId);
      }
      finally
      {
        QueryThreadData.setRunLocal(localQueries);
      }
    }
    updateRegistry(request);
    new CacheUpdate().updateStandard();
    CommunicationForI3FP.inMain = isLocal;
  }

  private void handleItemsOnProxy(int proxyId) throws PssInternalException
  {
    PmdbManager manager = PmdbManager.getInstance();
    // When the database manager is ready the local proxy is updated through it; otherwise the id
    // is only handed to the manager.
    if (manager.isReady())
      PmdbManager.updateLocalProxy(proxyId);
    else
      manager.setProxyId(proxyId);

    cleanDistributionSource();
    DbProxy myProxy = DbProxy.loadFirst();
    SyncFilesHandler.removeProxyFile(myProxy.getId());
  }

  private void cleanDistributionSource() throws PssInternalException
  {
    DistributionSource distributionSource = DistributionSource.getInstance();
    // Only a default distribution source has its root folder deleted; a non-default one is left
    // untouched.
    if (!distributionSource.isDefault())
      return;
    new LocalFilesUtility().deleteFileRecursive(distributionSource.getFolderRoot(), true);
  }

  private void updateRegistry(Element request) throws PssInternalException
  {
    MainRegistryDetails registry = MainRegistryDetails.getInstance();
    registry.setSetting("host", request.getChildText("host"));
    registry.setSetting("port", request.getChildText("port"));
    registry.saveSettingsToRegistry();
    // Cached main details are cleared after saving, so later reads such as isMainJvm see the new
    // host and port.
    MainInformation.clearCache();
    MainRegistryDetails.clearCache();
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
