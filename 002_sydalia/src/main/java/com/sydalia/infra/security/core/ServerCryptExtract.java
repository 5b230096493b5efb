/*
 * Hands a server the key that decrypts its private RSA files. extricateCryptFromSetup reads the
 * security password from the registry, decrypts it with I3Encrypt and delivers it in one of three
 * ways. When the link is not secured, it goes in an XML request through the communication service;
 * otherwise it is sent as a remote command over a Windows or Unix server connection. If reading
 * the registry fails, the crypt parameters are produced first, which stores a password, and are
 * pushed into the server's setup file before the registry is read again.
 */
package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class ServerCryptExtract
{
	private Integer m_serverId;
	private String  m_serverAlias;
	private String  m_serverFullName;
	private int     m_serverPort;
	private boolean m_isInstallMode;

	public ServerCryptExtract(Integer i_serverId, String i_serverAlias, String i_serverName, int i_serverPort, boolean i_isInstallMode)
	{
		m_serverId = i_serverId;
		// Alias and name are lowercased once, so registry paths and the ServerSecurity objects
		// built below all see the same form.
		m_serverAlias = EnhancedString.lower(i_serverAlias);
		m_serverFullName = EnhancedString.lower(i_serverName);
		m_serverPort = i_serverPort;
		m_isInstallMode = i_isInstallMode;
	}

	public void extricateCryptFromSetup(String i_telnetUser, String i_telnetPassword, String i_workingFolder, boolean i_secured, OsFlavor i_osFlavor) throws PssInternalException
	{
		SecurityLogger.getLogger().fine("Extricate key files on server");

		Element request = new Element("root");
		request.addContent(new Element("operation").setText("decrypt-private-rsa-with-key"));

		String key = getSecurityPasswordDecrypted();
		request.addContent(new Element("key").setText(key));

		ServerSecurity serverSecurity = new ServerSecurity(m_serverId, m_serverAlias, m_serverFullName, m_serverPort, m_isInstallMode);
		// Not secured: the key travels inside the XML request. Windows: the key goes on the
		// command line and the request element is not sent. Unix: the request XML, key included,
		// is fed to the command as standard input.
		if (!i_secured)
			serverSecurity.sendRequestViaCommunication(request);
		else if (i_osFlavor instanceof OsFlavorWindows)
		{
			String command = "infra\\bin\\psin_infra -manual-extricate-crypt " + key;
			serverSecurity.sendRequestViaAdWindows(i_telnetUser, i_telnetPassword, i_workingFolder, command);
		}
		else
		{
			String command = "./infra/bin/psin_infra -cryptupdate";
			serverSecurity.sendRequestViaAdUnix(i_telnetUser, i_telnetPassword, i_workingFolder, command, request);
		}
	}

	private String getSecurityPasswordDecrypted() throws PssInternalException
	{
		try
		{
			return getSecurityPasswordDecryptedFromRegistry();
		}
		catch (PssInternalException e)
		{
			Element crypt = new ServerCryptFileEncryption(m_serverAlias, null).produceCryptParametersToSetupFile();
			ServerSecurity serverSecurity = new ServerSecurity(m_serverId, m_serverAlias, m_serverFullName, m_serverPort, m_isInstallMode);
			serverSecurity.updateServerSetupFile(crypt,m_isInstallMode);
			return getSecurityPasswordDecryptedFromRegistry();
		}
	}

	private String getSecurityPasswordDecryptedFromRegistry() throws PssInternalException
	{
		String encryptedKey = QuickRegistry.getValue(new I3fpSecurityPath(m_serverAlias).getPasswordRegistryPath());
		return new I3Encrypt().decrypt(encryptedKey);
	}
}
