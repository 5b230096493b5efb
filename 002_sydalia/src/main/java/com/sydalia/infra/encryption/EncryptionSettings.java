package com.sydalia.infra.encryption;

import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.List;

import org.jdom.Element;

/**
 * Which encryption new passwords get, and the keys of the encryptions that passwords were
 * encrypted with, in the root's infra/passwords/settings.xml, where the attach merges the
 * proxies' keys, the dormant preparation copies them and encrypt-distribute sends them to the
 * servers: under a settings element, an element for each key, named by the key name and holding
 * the key; the last one is the current encryption.
 */
public class EncryptionSettings
{
    public static final String FILE = "infra/passwords/settings.xml";

    private final String m_file = CommunicationRootFolder.getFullPath(FILE);
    private Element m_settings;

    public EncryptionSettings() throws PssInternalException
    {
	// A missing file means no keys yet, so the internal encryption is current.
	m_settings = new File(m_file).exists() ? new XmlBuilder(m_file).getRoot() : new Element("settings");
    }

    /**
     * @return the key name of the encryption of new passwords; the internal one until another is set
     */
    public String getCurrentEncryption()
    {
	List<?> keys = m_settings.getChildren();
	if (keys.isEmpty())
	    return FactoryEncryptionHandler.ENCRYPTION_PREFIX + EncryptionHandlerI3Internal.PREFIX;
	// The last child is the current encryption, since createNewEntry always appends.
	return ((Element) keys.get(keys.size() - 1)).getName();
    }

    /**
     * @return the key kept under the name, null when none is
     */
    public String getEncryptionKey(String keyName)
    {
	// Trimmed text, or null when no element has that name.
	return m_settings.getChildTextTrim(keyName);
    }

    /**
     * Makes the handler's encryption the current one, with a new key when it uses keys.
     */
    public void createNewEntry(EncryptionHandler handler) throws PssInternalException
    {
	String keyName = handler.generateKeyName();
	String key = handler.generateKey();
	// Drops an existing entry of this name first, so creating an encryption again moves it to the
	// end and makes it current.
	m_settings.removeChild(keyName);
	// A null key is stored as empty text.
	m_settings.addContent(new Element(keyName).setText(key == null ? "" : key));
	// The folder may not exist yet on a first write.
	new File(m_file).getParentFile().mkdirs();
	new XmlPrinter(m_settings).print(m_file);
    }
}
