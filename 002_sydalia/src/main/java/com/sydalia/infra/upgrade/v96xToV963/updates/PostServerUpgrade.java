/*
 * Runs the closing per-server step of the upgrade, and only install does any work. It loads the
 * current server and handles sync files for its proxy. It then starts agents and sends an
 * upgrade-done notice keyed by that proxy's id. Initialization, pre-action items and rollback are
 * empty, and no disk space is requested.
 */
package com.sydalia.infra.upgrade.v96xToV963.updates;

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

	public void initialize(Element theElement) throws PssInternalException {
	}

	@Override
	public void createPreActionItems(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
	}

	@Override
	public void install(InterfaceUpdateClassUtilities a_updateClassUtilities) throws PssInternalException {
		DbServer server = DbServer.loadById(a_updateClassUtilities.getCurrentServerId(), true);
		SyncWrapper.handleSyncFiles(server.getProxy());

		// The Insight focal agent is started on its own first, and only when that installation
		// exists on this server; the general start of all agents follows it.
		if(a_updateClassUtilities.isInstallationOnCurrentServer(RegisteredProductInsight.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode())) {
			a_updateClassUtilities.agentStartOnCurrentServer(true, false, RegisteredProductInsight.PRODUCT_CODE.getCode(), InstallationCode.FOCAL.getCode());
		}

		a_updateClassUtilities.agentsStartAllOnCurrentServer(true, true);

		inform(server);
	}

	private void inform(DbServer a_server) throws PssInternalException {
		// The request names the infrastructure product and BA installation codes, passes null as
		// its third value and identifies the server by its proxy id.
		InformerParameters data = new InformerParameters(RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				RegisteredProductInfrastructure.INSTALLATION_BA.getCode(),
				null,
				a_server.getProxy().getId(),
				"UPGRADE_SERVER_DONE");

		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(data);
		requestor.send();
	}

	@Override
	public void rollback(Throwable reason, InterfaceUpdateClassUtilities a_utilities) throws PssInternalException {
	}

	@Override
	public long getDiskSpaceRequirements(InterfaceUpdateClassUtilities a_utilities) throws PssInternalException {
		return 0;
	}
}
