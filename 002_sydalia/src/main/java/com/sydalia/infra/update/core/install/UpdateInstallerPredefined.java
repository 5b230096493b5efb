package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * implementation of UpdateInstaller for loading installer class predefined on
 * the client
 */
public class UpdateInstallerPredefined extends UpdateInstaller
{
	/**
	 * @see UpdateInstaller#loadClass(String, UpdateId, String)
	 */
	protected Class<?> loadClass(String name, UpdateId updateId, String tempFolderForClasses) throws Throwable
	{
		// Whitespace around the name in the XML would make Class.forName fail, so it is trimmed
		// first.
		name = name.trim();
		// Loads through the caller's class loader; the update id and temp folder are not used.
		Class<?> c = Class.forName(name); 
		return c;
	}

	/**
	 * @return xml representation of the installer
	 * @throws PssInternalException
	 */
	public Element toXml() throws PssInternalException
	{
		Element xml = super.toXml();
		xml.setAttribute("type", "predefined");
		return xml;
	}
}
