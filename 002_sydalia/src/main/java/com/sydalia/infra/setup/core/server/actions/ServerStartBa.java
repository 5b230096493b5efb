/*
 * Starts a Unix server's listener interactively. startListener returns false without doing
 * anything outside GUI mode, when the automatic-start-listener setting is off, for a null server,
 * or for a non-Unix server. Otherwise it runs the wrapper, whose doUnsafeProcess asks the user for
 * credentials, starts the listener and waits for it to come up. The result comes back through
 * m_startedOk, which is set to true only after that wait returns.
 */
package com.sydalia.infra.setup.core.server.actions;

import com.sydalia.infra.agents.core.agent.AgentBa;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.installers.server.ListenerStartupWait;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;

public class ServerStartBa extends GuiInteractiveWrapperStandardLog {

	private DbServer m_dbServer;
	private boolean m_startedOk;

	public ServerStartBa(GuiApi guiApi) {
		super(guiApi, SetupLogger.getLogger());
	}

	public boolean startListener(DbServer dbServer) throws PssInternalException {

		// check if supported
		m_dbServer = dbServer;
		if (!GuiApi.isGuiMode(getGuiApi())) {
			return false;
		}

		// check if able to start
		if (!SetupRegistrySettings.getInstance().getSettingBoolean("automatic-start-listener")) {
			return false;
		}
	
		if (m_dbServer == null) { 
			return false;
		}
	
		// only supported on unix
		if (!m_dbServer.getOsFlavor().equals(new OsFlavorUnix())) {
			return false;
		}

		// Reset before invoke so that a success from an earlier call on this instance cannot leak
		// into this call's result.
		m_startedOk = false;
	
		// try now
		invoke();
		
		// return result
		if (!m_startedOk) {
			return false;
		}
		
		return true;
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException {

		// obtain credentials for server user
		Parameters parameters = AgentBa.getUserAndPasswordDialog(getGuiApi(), 17658, m_dbServer.getName(), m_dbServer.getProxy().getAlias());
		// When the dialog returns null, m_startedOk stays false, so startListener reports false.
		if (parameters == null) {
			// user cancelled
			return;
		}
		
		String user = parameters.getParameterValue("user", true);
		String encryptedPassword = parameters.getParameterValue("password", true);
		
		// The dialog hands back the password in encrypted form; it is decrypted only for this
		// call.
		AgentBa.startListener(Integer.valueOf(m_dbServer.getId()), m_dbServer.getFullName(),
							m_dbServer.getInstallationFolder(),
							user, new I3Encrypt().decrypt(encryptedPassword),
							RegisteredProductInfrastructure.INSTALLATION_BA, m_dbServer.getPort());
		
		// wait for listener startup
		new ListenerStartupWait(m_dbServer.getFullName(), m_dbServer.getPort(), true /*enableMilliSeconds*/, null /*serverParameters*/, false /*ignoreException*/).waitForStartup();
		
		// start was ok
		m_startedOk = true;
	}

	@Override
	protected void handleSkipIgnore(PssInternalException ie) throws PssInternalException {
	}

}
