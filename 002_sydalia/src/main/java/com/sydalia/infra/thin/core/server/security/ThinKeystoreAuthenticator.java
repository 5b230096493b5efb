/*
 * Supplies the thin server's SSL settings: JKS keystore type, keystore paths relative to the
 * working directory, and the shared password from ThinKeysCommand. authenticate returns without
 * inspecting the client.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.thin.core.ThinKeysCommand;
import com.sydalia.shared.util.thin.InterfaceThinAuthenticator;

import javax.net.ssl.SSLSocket;

public class ThinKeystoreAuthenticator implements InterfaceThinAuthenticator {

	public String getClientsKeystorePath() {
		return "./infra/thin/server_clients.ks";
	}

	public String getClientsKeystoreClearPassword() {
		return ThinKeysCommand.SERVER_PASSWORD;
	}

	@Override
	public void authenticate(String ip, SSLSocket client) throws Exception {
		return;
	}

	@Override
	public String getServerKeystorePath() {
		return "./infra/thin/server_listener.ks";
	}

	@Override
	public String getServerKeystoreClearPassword() {
		return ThinKeysCommand.SERVER_PASSWORD;
	}
	
	@Override
	public String getServerKeystoreType() {
		return "JKS";
	}
}
