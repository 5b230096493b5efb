/*
 * Handles the "in-upgrade-inform" service call: it reads and discards the request, then checks the
 * versions recorded for every database server against 9.6.3.000. If none is lower, it sends an
 * "in-remove-os-pw-process" request to each proxy in turn, and only then reports done on the
 * output stream. An exception from the version check or from any send stops the loop, so later
 * proxies are not contacted and done is not reported.
 */
package com.sydalia.infra.upgrade.v96xToV961;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServerVersion;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class UpgradeServerInformHandle implements ServerClassInterface {
  public static final String SERVICE_ID = "in-upgrade-inform";

  public void serverClassFunction(ServerClassDataInterface serverClassDataInterface) throws Exception {
    InputStream in = serverClassDataInterface.getInputStream();
    new EnhancedInputStream(in).copyToNull(); // discard the request body

    // Runs before reportDone, so the caller sees done only after every proxy request has returned.
    removeOsLoadIfAllServersUpgraded();
    ScriptOutputHandler.reportDone(serverClassDataInterface.getOutputStream());
  }   

  /**
   * Does nothing unless all servers are upgraded. Proxies are contacted one at a time in the order
   * the list returns them.
   */
  private void removeOsLoadIfAllServersUpgraded() throws PssInternalException {
    if (!isAllServersUpgraded()) {
      return;
    }   

    List proxies = DbProxies.loadAll(true);
    Iterator iterator = proxies.iterator();
    while (iterator.hasNext()) {
      DbProxy proxy = (DbProxy)iterator.next();
      sendRequestRemoveOsLoadProcesses(proxy.getId());
    }
  }   

  private boolean isAllServersUpgraded() throws PssInternalException {
    ServersVersions serversVersions = UpdatesCache.getServersVersions(true);
    UpdateVersion currentVersion = new UpdateVersion("9.6.3.000");
    List servers = DbServers.loadAll(true, false);
    Iterator iterator = servers.iterator();
    while (iterator.hasNext()) {
      DbServer server = (DbServer)iterator.next();
      ServerVersion serverVersion = serversVersions.getServer(server);
      if (serverVersion.getVersion().isLowerThan(currentVersion)) {
        // version is lower so this server not upgraded yet
        return false;
      }   
    }   
    return true;
  }   


  /**
   * The request body is a document whose root is a single empty "dummy" element. It is addressed
   * to "/proxy/" plus the id, so proxy 7 becomes "/proxy/7". The reply from sendAndReceive is not
   * used.
   */
  private void sendRequestRemoveOsLoadProcesses(int proxyId) throws PssInternalException {
    // create dummy ClientData
    Element requestParameters = new Element("dummy");
    ClientData cd = new ClientData(new Document(requestParameters));
    // create ClientRequestor and send
    ClientRequestor cr = new ClientRequestor("in-remove-os-pw-process", "/proxy/" + proxyId);
    cr.sendAndReceive(cd);
  }   
}
