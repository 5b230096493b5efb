package com.sydalia.infra.thin.core.server.security;

/**
 * The authentication state of the thin server, made once when the listener starts.
 */
public class ThinAuthenticator {

	private static volatile ThinAuthenticator m_instance;

	/**
	 * Does nothing once an instance exists, so repeated listener starts keep the first.
	 */
	public static void initOnlyOnce() {
		if (m_instance == null) {
			m_instance = new ThinAuthenticator();
		}
	}
}
