package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;

import javax.net.ssl.SSLSocket;

/**
 * Tests, from a thin installation (the current folder), the connection to the framework's thin
 * server: opens the SSL connection that the installation's settings and key stores describe, shakes
 * hands and closes it.
 */
public class ThinTestConnection {

	private static final String TECHNOLOGY = "in";
	private static final String INSTANCE = "connection-test";

	/**
	 * Succeeds only when the SSL handshake completes; any failure to connect or shake hands is
	 * thrown as InfraException.
	 */
	public static void test() throws PssInternalException {
		String folder = EnhancedFile.getCurrentFolder();
		// the producer keeps its files in the var folder of its instance
		new File(folder, ThinConsts.getVarFolder(INSTANCE, TECHNOLOGY)).mkdirs();
		ThinClient client = new ThinProducer(TECHNOLOGY, folder, INSTANCE).getClient();
		try {
			SSLSocket socket = client.createSocket();
			try {
				// An SSL socket does not shake hands on creation; this forces the certificate
				// exchange, so the key stores are tested.
				socket.startHandshake();
			} finally {
				socket.close();
			}
		} catch (Exception e) {
			throw new InfraException(e, "connection to the framework failed");
		}
		System.out.println("connection to the framework succeeded");
	}
}
