package com.sydalia.shared.util.thin;

import javax.net.ssl.SSLSocket;

/**
 * Checks a client that connects to the thin listener and names the listener's key store.
 */
public interface InterfaceThinAuthenticator {
	/**
	 * This returns nothing, so a client can be refused only by throwing.
	 */
	public void authenticate(String ip, SSLSocket client) throws Exception;

	public String getServerKeystorePath();

	public String getServerKeystoreClearPassword();

	public String getServerKeystoreType();

	public String getClientsKeystorePath();

	public String getClientsKeystoreClearPassword();
}
