/*
 * Changes a server's port. It finds the server by alias and saves the new port. It then syncs the
 * server's proxy and refreshes main caches. For a relay server it also restarts the I3FP relay on
 * the new port.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.communication.relay.i3fp.I3FPRelay;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.sync.SyncProxy;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestUpdateServerPort implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "update-server-port";

  public static final String SERVER = "server";
  public static final String PORT = "port";

  public void doWork(Element request, Element response) throws PssInternalException
  {
    String serverAlias = XmlUtility.getChildTextMandatory(request, SERVER);
    int serverPort = XmlUtility.getChildTextMandatoryAsInt(request, PORT);
    // The alias lookup runs with the main flag cleared and keeps only the id; the server is then
    // reloaded by id with the flag set before it is changed.
    MainThread.setMainThread(false);
    int serverId = DbServer.loadByNameGlobal(serverAlias, false, true).getId();
    MainThread.setMainThread(true);
    DbServer dbServer = DbServer.loadById(serverId, true);
    dbServer.setPort(serverPort);
    dbServer.update();

    SyncProxy.syncToProxyStandard(dbServer.getProxy().getId());
    CacheUpdate.updateMain(true, true, false, false);
    if (dbServer.getRelay())
    {
      // The flag is cleared before the relay is stopped and restarted, and stays cleared when
      // doWork returns.
      MainThread.setMainThread(false);
      I3FPRelay.stopServer(dbServer.getFullName());
      new I3FPRelay(dbServer.getFullName(), serverPort).start();
    }
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
