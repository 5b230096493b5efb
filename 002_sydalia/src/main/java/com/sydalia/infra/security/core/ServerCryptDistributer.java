package com.sydalia.infra.security.core;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;
import org.jdom.filter.ElementFilter;

/**
 * Hands this server's communication encryption to another server: its crypt configuration and
 * the key files that the configuration names, put in the same places on that server.
 */
public class ServerCryptDistributer
{
	private static final String CRYPT_FOLDER = "infra/listener/etc/crypt/";

	private String m_serverFullName;
	private int m_serverPort;
	private boolean m_newServerMode;
	private String m_encryptionFolder;

	/**
	 * @param newServerMode the server does not have this server's keys yet, so the install key is used
	 * @param encryptionFolder the folder of the crypt configuration to hand on, null for this server's own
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
		String configFile = m_encryptionFolder == null ? CryptStreamFactory.CONFIG_FILE
				: m_encryptionFolder + "/" + CryptStreamFactory.CONFIG_FILE_NAME;
		String localFolder = new File(configFile).getParent();
		SecurityLogger.getLogger().fine("distributing crypt (" + configFile + ") to server " + m_serverFullName);

		FilesHandler handler = new FilesHandler(m_serverFullName, m_serverPort);
		handler.setInstallKeyMode(m_newServerMode);

		// The key files first, so the server never reads a configuration whose keys it lacks.
		Element crypts = new XmlBuilder(configFile).getRoot();
		for (Iterator<?> keyFiles = crypts.getDescendants(new ElementFilter("key-file")); keyFiles.hasNext();)
		{
			String name = new File(((Element) keyFiles.next()).getTextTrim()).getName();
			handler.transferFileAlways(localFolder + File.separator + name, CRYPT_FOLDER + name);
		}
		handler.transferFileAlways(configFile, CRYPT_FOLDER + CryptStreamFactory.CONFIG_FILE_NAME);
	}
}
