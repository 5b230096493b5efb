package com.sydalia.shared.dbms.utils;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Reads the PW installation parameters kept in the focal point registry
 * (registry/products/pw/focalpoint/, file products/i3fp/registry/products/pw/focalpoint.xml):
 * the "database" entries (tablespace names, sid, server, ...) and the "installed" product list.
 * Each construction reads the registry again.
 */
public class InstallParamsManager
{
	public static final String FOCALPOINT_PATH = "/registry/products/pw/focalpoint/";
	/**
	 * For example, product PW is kept at /registry/products/pw/focalpoint/installed/PW.
	 */
	public static final String INSTALLED_PATH = FOCALPOINT_PATH + "installed/";
	/** The copy of the focal point tree that the schema installer writes and reads. */
	public static final String INSTALL_BACKUP = "products/dbms/files/tmp/pw_params.backup";

	/**
	 * Set by the first construction in install mode: from then on every read in this JVM goes
	 * through the installer's backup copy, also for readers using the default constructor.
	 */
	private static boolean s_installMode = false;

	private HashMap<String, String> m_params = new HashMap<String, String>();
	private HashMap<String, String> m_installed = new HashMap<String, String>();

	public InstallParamsManager() throws PssInternalException
	{
		this(false);
	}

	/**
	 * @param installMode true when called by the schema installer/uninstaller.
	 */
	public InstallParamsManager(boolean installMode) throws PssInternalException
	{
		if (installMode)
			s_installMode = true;
		Element focalpoint;
		if (s_installMode)
			focalpoint = QuickRegistry.getTree(FOCALPOINT_PATH, INSTALL_BACKUP);
		else
			focalpoint = QuickRegistry.getTree(FOCALPOINT_PATH);
		// A missing "database" or "installed" element leaves its map empty instead of failing.
		fill(m_params, focalpoint.getChild("database"));
		fill(m_installed, focalpoint.getChild("installed"));
	}

	private static void fill(HashMap<String, String> map, Element dir)
	{
		if (dir == null)
			return;
		for (Iterator<?> it = dir.getChildren().iterator(); it.hasNext();)
		{
			Element entry = (Element) it.next();
			// Values are trimmed. When two entries share a name, the later one wins.
			map.put(entry.getName(), entry.getTextTrim());
		}
	}

	/**
	 * The "database" parameters, name to value.
	 */
	public HashMap<String, String> getParams()
	{
		// The map itself is returned, so a caller's changes are seen by later calls on this object
		// but are never written to the registry.
		return m_params;
	}

	/**
	 * The installed products (upper-case short names), name to name.
	 */
	public HashMap<String, String> getInstalled()
	{
		return m_installed;
	}

	/**
	 * Removes a product from the installed list; a product not in the list is ignored.
	 */
	public static void removeInstalled(String product) throws PssInternalException
	{
		// Deletes from the registry directly, never through the install backup, even in install
		// mode. The maps of objects already built still list the product.
		QuickRegistry.delete(INSTALLED_PATH + product, true);
	}
}
