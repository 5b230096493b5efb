/*
 * Restarts a remote server after making sure it answers a ping. It pings first with the configured
 * install-mode flag and, if that fails, again with the flag inverted. The NewServer that answered
 * is the one used for the final verify and restart calls. If the second attempt cannot connect, or
 * still gets no ping, an InfraException with a UI message naming the server is thrown and no
 * restart is attempted.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.streams.crypt.install.NewServer;
import com.sydalia.infra.communication.core.streams.crypt.install.PingResult;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class ServerRestarter {

	private String m_serverAlias;
	private String m_serverFullName;
	private int m_port;
	private boolean m_installMode;
	
	public ServerRestarter(String serverAlias, String serverFullName, int port, boolean installMode) {
		m_serverAlias = serverAlias;
		m_serverFullName = serverFullName;
		m_port = port; 
		m_installMode = installMode;
	}

	public void restart() throws PssInternalException {
		SetupLogger.getLogger().fine("updating encryption on " + m_serverAlias);
		
		PingResult result;
		// A local copy lets the fallback flip the flag without touching the field, so each
		// restart() call starts again from the configured value.
		boolean installMode = m_installMode;
		
		NewServer newServer = new NewServer(m_serverAlias, m_serverFullName, m_port, installMode, null);

		// verify the current encryption mode
		result = newServer.checkPingToServer();
		if (!result.isPingOk()) {
			// if ping not ok try the other encryption mode
			installMode = !installMode;
			newServer = new NewServer(m_serverAlias, m_serverFullName, m_port, installMode, null);

			result = newServer.checkPingToServer();
			// Connect failure is tested before ping failure so that the two cases raise distinct
			// messages, 18003 and 18004.
			if (result.isConnectFailure()) {
				// if still no connection, failure
				UiMessage uiMessage = new UiMessage(18003);
		        uiMessage.setParameter("server", m_serverFullName);
		        throw new InfraException(uiMessage);
			}
			if (!result.isPingOk()) {
				// if still no ping ok, failure
				UiMessage uiMessage = new UiMessage(18004);
		        uiMessage.setParameter("server", m_serverFullName);
		        throw new InfraException(uiMessage);
			}
		}

		newServer.verifyPingToServer();
		newServer.restartServer();

		SetupLogger.getLogger().finer("listener (" + m_serverAlias + ") encryption updated");
	}

}
