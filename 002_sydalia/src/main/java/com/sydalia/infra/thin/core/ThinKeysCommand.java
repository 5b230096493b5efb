/*
 * Creates the RSA keys and certificates that let a thin client and the thin server authenticate
 * each other, by calling the JDK keytool inside this JVM with argument arrays. Server mode makes
 * the listener key pair, exports its certificate to a file and imports it into the store of
 * accepted clients. Client mode reads that certificate file, so the server keys must exist first.
 * It builds the client stores under the given folder, then exchanges certificates so each side's
 * trust store holds the other's public certificate. main picks the mode from args[0] and only
 * prints errors, so a calling process learns of failure from the output text.
 */
package com.sydalia.infra.thin.core;

import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.communication.IpUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.File;

import sun.security.tools.KeyTool;

/**
 * Create keys used by Thin Producer and Thin Server.
 * <br>
 * Used by ThinKeysCreator.
 */
public class ThinKeysCommand {

	/**
	 * main compares args[0] with these two values.
	 */
	public static final String ARG_SERVER = "server";
	public static final String ARG_CLIENT = "client";

	public static final String SERVER_STORE_TYPE = "JKS";
	/**
	 * Relative paths, so they resolve against the working directory of the process that runs
	 * keytool.
	 */
	public static final String SERVER_STORE_LISTENER = "./infra/thin/server_listener.ks";
	public static final String SERVER_STORE_CLIENTS = "./infra/thin/server_clients.ks";
	public static final String SERVER_PASSWORD = "Server12345";
	
	private static final String SERVER_ALIAS = "server";
	private static final String SERVER_CERTIFICATE = "./infra/thin/server.cer";

	/**
	 * The same alias names the client key in every client store and the server certificate inside
	 * server_clients.ks.
	 */
	private static final String CLIENT_ALIAS = "alias";
		
	private int KEY_SIZE = 1024;
	/**
	 * 365 * 10 gives 3650 days.
	 */
	private int VALID_DAYS = 365 * 10; // years 
	
	private void createServer() throws PssInternalException 
	{
		String hostName = IpUtil.getLocalHostName();
		// Every attribute of the distinguished name is set to the local host name.
		String dname = "CN=" + hostName + ", OU=" + hostName + ", O=" + hostName + ", L=" + hostName + ",S=" + hostName + ", C=" + hostName + "";
		String[] cmdline = new String[] { "-genkey",
				"-alias", SERVER_ALIAS, 
				"-keyalg", "RSA",
				"-keystore", SERVER_STORE_LISTENER,
				"-keypass", SERVER_PASSWORD,
				"-storepass", SERVER_PASSWORD,
				"-keysize", String.valueOf(KEY_SIZE),
				"-dname", dname,
				"-validity", String.valueOf(VALID_DAYS) 
				};
		runKeyTool(cmdline);

		cmdline = new String[] { "-export",
				"-alias", SERVER_ALIAS,
				"-keystore", SERVER_STORE_LISTENER,
				"-file", SERVER_CERTIFICATE,
				"-keypass", SERVER_PASSWORD,
				"-storepass", SERVER_PASSWORD,
		};
		// The exported certificate file is read again by createClient, so it must remain after
		// this method ends.
		runKeyTool(cmdline);
		
		String alias = CLIENT_ALIAS;
		cmdline = new String[] { "-import",
				"-noprompt",
				"-alias", alias,
				"-v",
				"-file", SERVER_CERTIFICATE,
				"-keystore", SERVER_STORE_CLIENTS,
				"-storepass", SERVER_PASSWORD,
		};
		// -noprompt suppresses keytool's question about trusting the imported certificate.
		runKeyTool(cmdline);
	}

	private void createClient(String folder, String clearPassword) throws PssInternalException 
	{
		String hostName = "client-dummy-host";
		String dname = "CN=" + hostName + ", OU=" + hostName + ", O=" + hostName + ", L=" + hostName + ",S=" + hostName + ", C=" + hostName + "";		
		String clientStoreClient = folder + "/" + "etc/client.ks";
		// Creates folder/etc so keytool can write the keystore file there.
		new EnhancedFile(clientStoreClient).createFoldersForFile();
		String[] cmdline = new String[] { "-genkey",
				"-alias", CLIENT_ALIAS, 
				"-keyalg", "RSA",
				"-keystore", clientStoreClient,
				"-keypass", clearPassword,
				"-storepass", clearPassword,
				"-keysize", String.valueOf(KEY_SIZE),
				"-dname", dname,
				"-validity", String.valueOf(VALID_DAYS) 
				};
		runKeyTool(cmdline);
		
		String clientStoreListener = folder + "/" + "etc/listener.ks";
		// Places the server certificate into the client's trust store, using the file written by
		// createServer.
		cmdline = new String[] { "-import",
				"-noprompt",
				"-alias", SERVER_ALIAS, 
				"-keystore", clientStoreListener,
				"-file", SERVER_CERTIFICATE,
				"-keypass", clearPassword,
				"-storepass", clearPassword,
		};
		runKeyTool(cmdline);
		
		String clientCertificate = folder + "/" + "etc/" + "client_temp.cer";
		cmdline = new String[] { "-export",
				"-alias", CLIENT_ALIAS,
				"-v",
				"-file", clientCertificate,
				"-keystore", clientStoreClient,
				"-storepass", clearPassword,
		};
		runKeyTool(cmdline);
		
		// The client certificate goes into the server's store under the last name of the folder,
		// for example "/opt/agents/node7" gives alias "node7". Two clients in folders with the
		// same last name would share one alias.
		cmdline = new String[] { "-import",
				"-noprompt",
				"-alias", new File(folder).getName(),
				"-v",
				"-file", clientCertificate,
				"-keystore", SERVER_STORE_CLIENTS,
				"-storepass", SERVER_PASSWORD,
		};
		runKeyTool(cmdline);
		// If the first delete fails, it waits 100 ms and tries once more. The result of the second
		// try is ignored.
		if (new File(clientCertificate).delete() == false) {
			EnhancedTime.sleep(100);
			new File(clientCertificate).delete();
		}
	}
	

	/**
	 * Any exception from keytool is wrapped together with the full argument list, which makes the
	 * failing step visible.
	 */
	public static void runKeyTool(String[] cmdline) throws PssInternalException {
		try {
			KeyTool.main(cmdline);
		} catch (Exception ex) {
			EnhancedList<String> args = new EnhancedList<String>();
			args.addAll(cmdline);
			throw new InfraException(ex, "error from commandLine arguments " + args.toNiceString());
		}
	}

	/**
	 * Arguments: 
	 * argument[0] - server/client
	 * if client:
	 * argument[1] - folder
	 * argument[2] - encrypted password for keystore
	 */
	public static void main(String[] args)  
	{
		try {
			String type = args[0];
			ThinKeysCommand thinKeys = new ThinKeysCommand();
			if ( type.equals(ARG_SERVER) ) {
				thinKeys.createServer();
			} else if ( type.equals(ARG_CLIENT) ) {
				String folder = args[1];
				String password = args[2];
				// The password arrives in the encrypted form that ThinKeysCreator.createClient
				// produces, and is decrypted before it goes to keytool.
				password = new I3Encrypt().decrypt(password);
				thinKeys.createClient(folder, password);
			} else {
				throw new InfraException(null, "not supported argument " + type);
			}
		} catch (Exception ex) {
			// Exceptions, including missing args, are only printed. The caller must inspect the
			// output to detect failure.
			ex.printStackTrace();
		}
	}	
	
}
