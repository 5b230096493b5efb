package com.sydalia.infra.security.core;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.ConfigFilesUpdater;

import java.io.File;

/**
 * Hands this server's communication encryption (its crypt folder: the configuration and the key
 * files) to another server, which writes them into its own crypt folder (in-crypt-update, target
 * "communication").
 */
public class ServerCryptDistributer
{
	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_newServerMode;
	private String m_encryptionFolder;

	/**
	 * @param newServerMode the server does not have this server's keys yet, so the install key is used
	 * @param encryptionFolder the crypt folder whose keys the server accepts now, null for this server's own
	 */
	public ServerCryptDistributer(String serverFullName, int serverPort, boolean newServerMode, String encryptionFolder)
	{
		m_serverFullName = serverFullName;
		m_serverPort = serverPort;
		m_newServerMode = newServerMode;
		m_encryptionFolder = encryptionFolder;
	}

	public void distribute() throws PssInternalException
	{
		// The crypt folder is the one that holds the crypt configuration file, so its key files go
		// along.
		String cryptFolder = new File(CryptStreamFactory.CONFIG_FILE).getParent();
		SecurityLogger.getLogger().fine("distributing crypt (" + cryptFolder + ") to server " + m_serverFullName);

		ConfigFilesUpdater updater = new ConfigFilesUpdater(cryptFolder, true);
		// A new server does not hold this server's keys yet, so the install key is used.
		updater.setInstallMode(m_newServerMode);
		updater.setEncryptionFolder(m_encryptionFolder);
		// Errors are not ignored, so a failed hand-over throws to the caller.
		updater.setIgnoreErrors(false);
		updater.setTarget(m_serverFullName, m_serverPort);
		updater.handleServer("communication");
	}
}
