package com.sydalia.infra.encryption;

import com.sydalia.infra.encryption.handlers.EncryptionHandler;
import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.encryption.handlers.FactoryEncryptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Which encryption new passwords get, and the keys of the encryptions that passwords were
 * encrypted with, under /registry/products/infrastructure/encryption: the current key name and
 * a key element (name, value) for each key.
 */
public class EncryptionSettings
{
    public static final String REGISTRY_PARENT = "/registry/products/infrastructure";
    public static final String ROOT = "encryption";
    public static final String CURRENT = "current";
    public static final String KEYS = "keys";
    public static final String KEY = "key";

    private Element m_tree;

    public EncryptionSettings() throws PssInternalException
    {
	m_tree = QuickRegistry.getTree(REGISTRY_PARENT + "/" + ROOT, false);
	if (m_tree == null)
	    m_tree = new Element(ROOT);
    }

    /**
     * @return the key name of the encryption of new passwords; the internal one until another is set
     */
    public String getCurrentEncryption()
    {
	String current = m_tree.getChildTextTrim(CURRENT);
	if (new EnhancedString(current).isEmptyOrNull())
	    return FactoryEncryptionHandler.ENCRYPTION_PREFIX + EncryptionHandlerI3Internal.PREFIX;
	return current;
    }

    /**
     * @return the key kept under the name, null when none is
     */
    public String getEncryptionKey(String keyName)
    {
	Element keys = m_tree.getChild(KEYS);
	if (keys == null)
	    return null;
	for (Object child : keys.getChildren(KEY))
	{
	    Element key = (Element) child;
	    if (keyName.equals(key.getChildTextTrim("name")))
		return key.getChildTextTrim("value");
	}
	return null;
    }

    /**
     * Makes the handler's encryption the current one, with a new key when it uses keys.
     */
    public void createNewEntry(EncryptionHandler handler) throws PssInternalException
    {
	String keyName = handler.generateKeyName();
	String key = handler.generateKey();
	if (!new EnhancedString(key).isEmptyOrNull())
	{
	    Element keys = m_tree.getChild(KEYS);
	    if (keys == null)
	    {
		keys = new Element(KEYS);
		m_tree.addContent(keys);
	    }
	    Element entry = new Element(KEY);
	    entry.addContent(new Element("name").setText(keyName));
	    entry.addContent(new Element("value").setText(key));
	    keys.addContent(entry);
	}
	Element current = m_tree.getChild(CURRENT);
	if (current == null)
	{
	    current = new Element(CURRENT);
	    m_tree.addContent(current);
	}
	current.setText(keyName);
	QuickRegistry.setTree(REGISTRY_PARENT, (Element) m_tree.clone());
    }
}
