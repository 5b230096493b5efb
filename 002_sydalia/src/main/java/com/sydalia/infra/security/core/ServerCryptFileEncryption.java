/*
 * Encrypts the listener's crypt files with a per-server password and packages them as XML for the
 * server's setup file. produceCryptParametersToSetupFile first settles the password, taken from
 * the constructor, else the registry, else randomizeKey, and stores it in the registry encrypted
 * with I3Encrypt. It then Blowfish-encrypts each eligible file in ./infra/listener/etc/crypt into
 * the server's crypt folder. Each encrypted copy is read back as hex into a "file" element under
 * one "crypt" element.
 */
package com.sydalia.infra.security.core;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandBlowfishEncryptFile;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.jdom.Element;

public class ServerCryptFileEncryption
{
	public static final String CRYPT = "crypt";

	/**
	 * Null means the password is resolved in produceKeyFileIfNotExists; once resolved, it is kept
	 * for every file this instance encrypts.
	 */
	private String              m_clearPassword;
	private I3fpSecurityPath m_serverFiles;
	private String              m_serverAlias;

	public ServerCryptFileEncryption(String i_serverAlias, String i_clearPassword)
	{
		m_clearPassword = i_clearPassword;
		m_serverAlias = i_serverAlias;
		m_serverFiles = new I3fpSecurityPath(m_serverAlias);
	}

	public Element produceCryptParametersToSetupFile() throws PssInternalException
	{
		produceKeyFileIfNotExists();

		File[] files = new File("./infra/listener/etc/crypt").listFiles();
		Element crypt = new Element(CRYPT);

		for (int i = 0; i < files.length; i++)
		{
			// Subfolders and names containing a space are skipped, so they get neither an
			// encrypted copy nor a file element.
			if (!files[i].isDirectory() && !files[i].getName().contains(" "))
			{
				encryptFile(files[i]);
				Element fileElement = new Element("file").setAttribute("name", files[i].getName());
				crypt.addContent(fileElement.setText(getEncryptedPrivateHex(files[i].getName())));
			}
		}

		return crypt;
	}


	private void encryptFile(File i_file) throws PssInternalException
	{
		SecurityLogger.getLogger().fine("Encrypt private file for server:" + m_serverAlias);
		String encryptedFile = m_serverFiles.getServersCryptFolder() + "/" + i_file.getName() + "_encrypted";
		new EnhancedFile(encryptedFile).createFoldersForFile();
		TomCryptCommandBlowfishEncryptFile blowfish = new TomCryptCommandBlowfishEncryptFile(i_file.getPath(), encryptedFile, m_clearPassword);
		blowfish.encrypt();
	}

	private String getEncryptedPrivateHex(String i_fileName) throws PssInternalException
	{
		String hexFileName = m_serverFiles.getServersCryptFolder() + "/" + i_fileName + "_encrypted";
		return loadFileToHex(hexFileName);

	}

	private String loadFileToHex(String i_fileName) throws PssInternalException
	{
		try
		{
			FileInputStream in = new FileInputStream(i_fileName);
			byte[] data = new EnhancedInputStream(in).loadToBuffer();
			return EnhancedString.fromHexBytes(data);
		}
		catch (IOException e)
		{
			throw new InfraException(e, "Failed to load file " + i_fileName);
		}
	}

	private void produceKeyFileIfNotExists() throws PssInternalException
	{
		// A registry lookup that returns null and one that throws both lead to a fresh random key.
		if (m_clearPassword == null)
		{
			try
			{
				String encryptedKey = QuickRegistry.getValue(m_serverFiles.getPasswordRegistryPath());
				if (encryptedKey != null)
					m_clearPassword = new I3Encrypt().decrypt(encryptedKey);
				else
					m_clearPassword = randomizeKey();
			}
			catch (PssInternalException e)
			{
				m_clearPassword = randomizeKey();
			}

		}

		// The password is written back even when it came from the registry, after the server's
		// registry folder has been created.
		String encryptedPassword = new I3Encrypt().encrypt(m_clearPassword);

		QuickRegistry.createDir(m_serverFiles.getServerRegistryPath());
		QuickRegistry.setValue(m_serverFiles.getPasswordRegistryPath(), encryptedPassword);
	}

	/**
	 * Returns sixteen alphanumeric characters; values from 1 to 127 that are not alphanumeric are
	 * redrawn by stepping i back.
	 */
	private String randomizeKey()
	{
		SecureRandom random = new SecureRandom();
		char[] key = new char[16];
		for (int i = 0; i < key.length; i++)
		{
			// nextInt(127) gives 0 to 126, so number ranges over 1 to 127.
			int number = 1 + random.nextInt(127);
			if (StringUtil.isAlphaNumeric(number))
				key[i] = (char) number;
			else
				i--;
		}

		return new String(key);
	}
}
