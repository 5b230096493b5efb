/*
 * Update step that runs on the server being upgraded; install is the only lifecycle method with
 * work in it. It loads the current server and its proxy and handles sync files for that proxy. It
 * then starts the Insight FOCAL agent on its own if that installation exists, starts all agents on
 * the server, and finally sends an UPGRADE_SERVER_DONE informer request for the proxy. The other
 * methods do nothing, and the disk space requirement is zero.
 */
package com.sydalia.infra.upgrade.v96xToV961.updates;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.sync.core.SyncWrapper;
import com.sydalia.shared.util.update.InterfaceUpdateClass;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;

import org.jdom.Element;

public class PostServerUpgrade implements InterfaceUpdateClass {
  public void initialize(Element parametersNode) throws PssInternalException {
  }

  public void createPreActionItems(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
  }

  public void install(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    DbServer server = DbServer.loadById(utilities.getCurrentServerId(), true);
    DbProxy proxy = server.getProxy();
    SyncWrapper.handleSyncFiles(proxy);
    // The Insight agent is started only when that product and installation pair is present on this
    // server. It is started before the general start of all agents.
    if (utilities.isInstallationOnCurrentServer(RegisteredProductInsight.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode())) {
      utilities.agentStartOnCurrentServer(true, false, RegisteredProductInsight.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode());
    }
    utilities.agentsStartAllOnCurrentServer(true, true);
    // This is the last step, so the informer is reached only if every earlier call returned
    // without throwing.
    inform(server);
  }

  private void inform(DbServer server) throws PssInternalException {
    // Arguments: the infrastructure product code, the BA installation code, null, the proxy id
    // boxed as Integer, and the event name.
    InformerParameters parameters = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(), RegisteredProductInfrastructure.INSTALLATION_BA.getCode(), null, Integer.valueOf(server.getProxy().getId()), "UPGRADE_SERVER_DONE");
    InformerRequestor requestor = new InformerRequestor();
    requestor.addRequest(parameters);
    requestor.send();
  }

  /**
   * Nothing is undone here, so agents already started stay running.
   */
  public void rollback(Throwable th, InterfaceUpdateClassUtilities utilities) throws PssInternalException {
  }

  public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities utilities) throws PssInternalException {
    return 0;
  }

}
