/*
 * Reads and writes the service account settings in the registry subtree at
 * /registry/products/infrastructure/services. Every static reader and writer first loads that
 * whole subtree with loadTree, then changes it in memory, and writes all of it back with saveTree.
 * A service's own settings sit under specific/service, keyed by its name attribute. When a service
 * has none, the readers fall back to the general authentication element.
 */
package com.sydalia.infra.services.core;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * The account that the server's services run under: a mode (localsystem or user), the user, its
 * encrypted password and domain. A general configuration applies to all services, and a service
 * may have its own. Both are kept under /registry/products/infrastructure/services.
 */
public class ServiceConfiguration
{
	public static final String REGISTRY_PARENT = "/registry/products/infrastructure";
	public static final String ROOT = "services";
	public static final String AUTHENTICATION = "authentication";
	public static final String SPECIFIC = "specific";
	public static final String SERVICE = "service";

	private String m_mode;
	private String m_user;
	private String m_encryptedPassword;
	private String m_domain;

	public ServiceConfiguration(String mode, String user, String encryptedPassword, String domain)
	{
		m_mode = mode;
		m_user = user;
		m_encryptedPassword = encryptedPassword;
		m_domain = domain;
	}

	/**
	 * @param xml the authentication element, or an element (a request) that holds one
	 */
	public ServiceConfiguration(Element xml)
	{
		// Accepts either the authentication element or its parent. If the parent has no
		// authentication child, the next line throws a NullPointerException. Missing children
		// leave their fields null.
		Element authentication = xml.getName().equals(AUTHENTICATION) ? xml : xml.getChild(AUTHENTICATION);
		m_mode = authentication.getChildTextTrim("mode");
		m_user = authentication.getChildTextTrim("user");
		m_encryptedPassword = authentication.getChildTextTrim("encrypted-password");
		m_domain = authentication.getChildTextTrim("domain");
	}

	public Element toXml()
	{
		Element authentication = new Element(AUTHENTICATION);
		authentication.addContent(new Element("mode").setText(m_mode));
		// User, password and domain are written as empty text when null, so reading the element
		// back gives empty strings, not nulls.
		authentication.addContent(new Element("user").setText(m_user == null ? "" : m_user));
		authentication.addContent(new Element("encrypted-password").setText(m_encryptedPassword == null ? "" : m_encryptedPassword));
		authentication.addContent(new Element("domain").setText(m_domain == null ? "" : m_domain));
		return authentication;
	}

	// ------------------------------------------------------------------ registry

	private static Element loadTree() throws PssInternalException
	{
		// A missing subtree is treated as an empty services element, so the first write builds it
		// from nothing.
		Element tree = QuickRegistry.getTree(REGISTRY_PARENT + "/" + ROOT, false);
		if (tree == null)
			tree = new Element(ROOT);
		return tree;
	}

	private static void saveTree(Element tree) throws PssInternalException
	{
		// Stores the subtree under its parent path. A detached copy is passed because a jdom
		// element can belong to only one parent.
		QuickRegistry.setTree(REGISTRY_PARENT, (Element) tree.clone());
	}

	/**
	 * Returns the service element whose name attribute equals serviceName. When create is false, a
	 * missing specific or service element gives null. When create is true, both are added to the
	 * tree as needed.
	 */
	private static Element getSpecificElement(Element tree, String serviceName, boolean create)
	{
		Element specific = tree.getChild(SPECIFIC);
		if (specific == null)
		{
			if (!create)
				return null;
			specific = new Element(SPECIFIC);
			tree.addContent(specific);
		}
		for (Object child : specific.getChildren(SERVICE))
		{
			Element service = (Element) child;
			if (serviceName.equals(service.getAttributeValue("name")))
				return service;
		}
		if (!create)
			return null;
		Element service = new Element(SERVICE);
		service.setAttribute("name", serviceName);
		specific.addContent(service);
		return service;
	}

	/**
	 * @return the general configuration; services run as localsystem while none is set
	 */
	public static ServiceConfiguration getConfiguration() throws PssInternalException
	{
		Element authentication = loadTree().getChild(AUTHENTICATION);
		if (authentication == null)
			return new ServiceConfiguration("localsystem", "", "", "");
		return new ServiceConfiguration(authentication);
	}

	/**
	 * @return the service's own configuration, or the general one when it has none
	 */
	public static ServiceConfiguration getSpecificConfiguration(String serviceName) throws PssInternalException
	{
		Element service = getSpecificElement(loadTree(), serviceName, false);
		// A service entry that has no authentication child also falls back to the general
		// settings.
		if (service == null || service.getChild(AUTHENTICATION) == null)
			return getConfiguration();
		return new ServiceConfiguration(service.getChild(AUTHENTICATION));
	}

	public static void deleteSpecificConfiguration(String serviceName) throws PssInternalException
	{
		Element tree = loadTree();
		Element service = getSpecificElement(tree, serviceName, false);
		if (service == null)
			return;
		// Removes the service's whole entry, not only its authentication child.
		service.detach();
		saveTree(tree);
	}

	/**
	 * Makes this the general configuration.
	 */
	public void updateServiceAuthentication() throws PssInternalException
	{
		Element tree = loadTree();
		// jdom's removeChild drops only the first matching child, so one authentication element
		// stays after the add.
		tree.removeChild(AUTHENTICATION);
		tree.addContent(toXml());
		saveTree(tree);
	}

	/**
	 * Makes this the service's own configuration.
	 */
	public void updateSpecificConfiguration(String serviceName) throws PssInternalException
	{
		Element tree = loadTree();
		// The service entry is created when it is absent, so the update always has an element to
		// write into.
		Element service = getSpecificElement(tree, serviceName, true);
		service.removeChild(AUTHENTICATION);
		service.addContent(toXml());
		saveTree(tree);
	}

	/**
	 * Encrypts every kept password again with the current encryption.
	 */
	public static void updatePasswords() throws PssInternalException
	{
		Element tree = loadTree();
		// Re-encrypts the general password first, then each service's own. reencrypt skips any
		// entry that has no authentication element.
		reencrypt(tree.getChild(AUTHENTICATION));
		Element specific = tree.getChild(SPECIFIC);
		if (specific != null)
		{
			for (Object service : specific.getChildren(SERVICE))
				reencrypt(((Element) service).getChild(AUTHENTICATION));
		}
		saveTree(tree);
	}

	private static void reencrypt(Element authentication) throws PssInternalException
	{
		if (authentication == null)
			return;
		Element password = authentication.getChild("encrypted-password");
		// Missing or blank passwords are left as they are.
		if (password == null || new EnhancedString(password.getTextTrim()).isEmptyOrNull())
			return;
		I3Encrypt encrypt = new I3Encrypt();
		// Decrypts and encrypts again with the same I3Encrypt, so the clear password stays the
		// same while the stored text is replaced by the current encryption's output.
		password.setText(encrypt.encrypt(encrypt.decrypt(password.getTextTrim())));
	}
}
