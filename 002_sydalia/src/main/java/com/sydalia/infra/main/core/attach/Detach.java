package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * Detaches a proxy from the main: a setup uninstalls the proxy's framework, whose detach
 * installer then deletes the proxy from the main's tables; a forced detach deletes it from them at
 * once. The main's own proxy is never detached.
 */
public class Detach {

	private String m_alias;
	private GuiApi m_guiApi;
	private boolean m_force;
	private int m_userId;

	/**
	 * @param guiApi the gui the setup reports to, or null
	 */
	public Detach(String alias, GuiApi guiApi, boolean force, int userId) {
		m_alias = alias;
		m_guiApi = guiApi;
		m_force = force;
		m_userId = userId;
	}

	/**
	 * @return the action items that the uninstall issued
	 */
	public ActionItems invoke() throws PssInternalException {
		// Checked before the forced branch, so not even a forced detach can delete the main's own
		// proxy.
		DbProxy proxy = DbProxy.loadByAlias(m_alias, true);
		if (proxy.equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy())) {
			throw new InfraException(null, "the main's proxy " + m_alias + " cannot be detached");
		}

		if (m_force) {
			// A forced detach runs no setup: the rows are only marked deleted, and no action items
			// are issued, so the result is empty.
			deleteProxyLocally(proxy, false);
			return new ActionItems();
		}

		// Names the framework process, its uninstall mode and the proxy it acts on; the setup's
		// action items are returned as they are.
		Parameters parameters = new Parameters();
		parameters.setParameter(SetupProcess.PARAMETER_SETUP_PROCESS, SetupProcessFramework.PROCESS_NAME);
		parameters.setParameter(SetupProcess.PARAMETER_SETUP_MODE, FactorySetupMode.UNINSTALL);
		parameters.setParameter(SetupProcess.PARAMETER_DETECTED_PROXY_ID, proxy.getId());
		return SetupProcess.produceAndRunWithVerify(parameters, m_guiApi, Integer.valueOf(m_userId), false);
	}

	/**
	 * Deletes the proxy from the main's tables, with its servers and what they hold.
	 *
	 * @param realDelete remove the rows, rather than only mark them deleted
	 */
	public static void deleteProxyLocally(DbProxy proxy, boolean realDelete) throws PssInternalException {
		String alias = proxy.getAlias(); // the row is gone after the delete
		// Servers are removed first, while the proxy they belong to still exists; each server's
		// removal takes what it holds along.
		for (DbServer server : DbServers.loadByProxy(proxy, false, true)) {
			new EntityServer(server).remove(true, true);
		}
		if (realDelete) {
			proxy.delete(false);
		} else {
			proxy.delete();
		}
		SetupLogger.trace("proxy " + alias + " deleted locally");
	}
}
