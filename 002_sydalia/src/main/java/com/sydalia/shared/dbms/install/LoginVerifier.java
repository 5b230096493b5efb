/*
 * Checks a database version string against version lists in a registry tree and reports failures
 * to a PrintStream as a "+FAIL" line, a coded message with %placeholders%, then "+PARAM
 * name=value" lines. setDdbVersion must be called first, because both public checks build a
 * MultiLevelVersion from m_dbVersion. isNotSupportedVersion rejects versions in the
 * "nonsupported-versions" list, and isValidVersion requires a match in the "supported-versions"
 * list. Both matching paths end in isVersionsCompared. isVersionInList also writes the shared
 * static m_versionText as a side effect.
 */
package com.sydalia.shared.dbms.install;

import com.sydalia.shared.dbms.utils.InvalidVersionException;
import com.sydalia.shared.dbms.utils.MultiLevelVersion;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.util.List;

import org.jdom.Element;

public class LoginVerifier
{

	protected static String m_dbVersion = null;
	/**
	 * Display text of the last version entry examined by isVersionInList, as alias(version) or the
	 * bare version; after a match it names the matched entry.
	 */
	protected static String m_versionText = null;
	
	private static Logger logger = LogService.loadLogger("com.sydalia.shared.dbms.install",
	    null,
	    "IN",
	    "INBA",
	    null,
	    null,
	    false,
	    null);
	

	/**
	 * Returns false after printing a failure when the registry cannot be read or the database
	 * version matches a non-supported entry, and true otherwise.
	 */
	public static boolean isNotSupportedVersion(PrintStream out, String registryPath) throws InvalidVersionException
	{
		// Fetch a list of nonsupported versions elements in an instance of List
		MultiLevelVersion dbVer = new MultiLevelVersion(m_dbVersion);
		List<Element> nonsupportedVersionElements = null;
		List<Element> supportedVersionElements = null;

		try
		{
			Element params = QuickRegistry.getTree(registryPath);
			Element nonSupported = params.getChild("nonsupported-versions");
			Element supported = params.getChild("supported-versions");
			nonsupportedVersionElements = XmlUtility.getChildren(nonSupported, "version");
			supportedVersionElements = XmlUtility.getChildren(supported, "version");
		} catch (Exception e)
		{
			logger.log(Level.SEVERE, "2050132", new Object[] { e.getMessage() }, e);
			out.println("+FAIL");
			out
			        .println("+8544:Cannot get valid dbms versions from registry : %message%");
			out.println("+PARAM message=" + e.getMessage());
			return false;
		}

		// A match leaves m_versionText naming the matched entry, which the version parameter below
		// prints.
		if (isVersionInList(nonsupportedVersionElements, dbVer, null))
		{
			out.println("+FAIL");
			out
			        .println("+8215:Database version %version% is not supported for the Performace Warehouse.\nThe supported versions are: %list%.");
			out.println("+PARAM version=" + m_versionText);
			out.println("+PARAM list="
			        + supportedListText(supportedVersionElements, dbVer));
			return false;
		}

		return true;
	}

	/**
	 * Unlike isNotSupportedVersion, the failure message here prints the raw m_dbVersion rather
	 * than m_versionText.
	 */
	public static boolean isValidVersion(PrintStream out, String registryPath) throws InvalidVersionException
	{
		// Fetch a list of supported versions elements in an instance of List
		MultiLevelVersion dbVer = new MultiLevelVersion(m_dbVersion);
		List<Element> supportedVersionElements = null;

		try
		{
			Element params = QuickRegistry.getTree(registryPath);

			// database supported_versions
			Element supported = params.getChild("supported-versions");
			supportedVersionElements = XmlUtility.getChildren(supported, "version");

		} catch (Exception e)
		{
			logger.log(Level.SEVERE, "2050132", new Object[] { e.getMessage() }, e);
			out.println("+FAIL");
			out
			        .println("+8544:Cannot get valid dbms versions from registry : %message%");
			out.println("+PARAM message=" + e.getMessage());
			return false;
		}

		// Filled by isVersionInSupportedList with every entry that failed to match, so it is only
		// complete when the result is false.
		StringBuffer supportedVersionsList = new StringBuffer("");
		if (!isVersionInSupportedList(supportedVersionElements,
		    dbVer,
		    supportedVersionsList))
		{
			out.println("+FAIL");
			out
			        .println("+8216:Database version %version% may not supported for the Performace Warehouse.\nThe supported versions are: %list%.");
			out.println("+PARAM version=" + m_dbVersion);
			out.println("+PARAM list=" + supportedVersionsList.toString());
			return false;
		}
		return true;
	}

	/**
	 * Entry text is not trimmed here, unlike in the other list methods. Aliases of entries checked
	 * before a match are appended, so on no match the buffer holds every alias followed by "; ".
	 * An empty list returns false without touching m_versionText.
	 */
	public static boolean isVersionInList(List<Element> verList,
	        MultiLevelVersion dbVer,
	        StringBuffer supportedVersionsList) throws InvalidVersionException
	{
		Element versionElm = null;
		if (verList.size() > 0)
		{
			for (int counter = 0; counter < verList.size(); counter++)
			{
				versionElm = verList.get(counter);
				String versionS = versionElm.getText();
				String versionAlias;
				if (versionElm.getAttributeValue("alias") != null)
				{
					versionAlias = versionElm.getAttributeValue("alias");
					m_versionText = versionAlias + "(" + versionS + ")";
				} else
				{
					versionAlias = versionS;
					m_versionText = versionS;
				}

				if (isVersionsCompared(dbVer, versionS))
				{
					return true;
				}

				if (supportedVersionsList != null)
				{
					supportedVersionsList.append(versionAlias);
					supportedVersionsList.append("; ");
				}
			}
		}
		return false;
	}

	/**
	 * Matches on exact equality or on isBetween the ".0" and ".100000" extensions; for compare2Ver
	 * "10.2" the range bounds are 10.2.0 and 10.2.100000.
	 */
	public static boolean isVersionsCompared(MultiLevelVersion dbVer,
	        String compare2Ver) throws InvalidVersionException
	{
		MultiLevelVersion current0Version = null;
		MultiLevelVersion current100Version = null;
		MultiLevelVersion currentVersion = null;
		currentVersion = new MultiLevelVersion(compare2Ver);
		current0Version = new MultiLevelVersion(compare2Ver + ".0");
		current100Version = new MultiLevelVersion(compare2Ver + ".100000");
		if (dbVer.compareTo(currentVersion) != 0 && !dbVer.isBetween(current0Version,
		    current100Version))
		{
			return false;
		}
		return true;
	}

	/**
	 * dbVer is not read; each entry becomes "~   * alias", followed by ": " and each release text
	 * with "; " when the entry has release children.
	 */
	private static String supportedListText(List<Element> verList,
	        MultiLevelVersion dbVer)
	{
		StringBuffer supportedVersionsList = new StringBuffer("");
		Element versionElm = null;
		String versionS = null;
		String versionAlias;
		List<Element> releaseLst = null;

		for (int i = 0; i < verList.size(); i++)
		{
			versionElm = verList.get(i);
			versionS = versionElm.getText().trim();

			if (versionElm.getAttributeValue("alias") != null)
			{
				versionAlias = versionElm.getAttributeValue("alias");
			} else
			{
				versionAlias = versionS;
			}
			supportedVersionsList.append("~   * ");
			supportedVersionsList.append(versionAlias);
			releaseLst = XmlUtility.getChildren(versionElm, "release");
			if (releaseLst.size() > 0)
			{
				supportedVersionsList.append(": ");
				for (int counter = 0; counter < releaseLst.size(); counter++)
				{
					supportedVersionsList.append((releaseLst.get(counter)).getText());
					supportedVersionsList.append("; ");
				}
			}
		}
		return supportedVersionsList.toString();
	}

	/**
	 * An entry with release children is matched only through its releases, and its own version
	 * text is ignored; an entry without releases is matched on its trimmed text.
	 */
	public static boolean isVersionInSupportedList(List<Element> verList,
	        MultiLevelVersion dbVer,
	        StringBuffer supportedVersionsList) throws InvalidVersionException
	{
		Element versionElm = null;
		String versionS = null;
		String versionAlias;
		List<Element> releaseLst = null;
		StringBuffer releaseList = new StringBuffer("");

		for (int i = 0; i < verList.size(); i++)
		{
			versionElm = verList.get(i);
			versionS = versionElm.getText().trim();

			if (versionElm.getAttributeValue("alias") != null)
			{
				versionAlias = versionElm.getAttributeValue("alias");
			} else
			{
				versionAlias = versionS;
			}
			releaseLst = XmlUtility.getChildren(versionElm, "release");
			if (releaseLst.size() > 0)
			{
				// Reset for each entry so that a failed entry lists only its own releases.
				releaseList = new StringBuffer("");
				// This call also overwrites m_versionText with release text.
				if (isVersionInList(releaseLst, dbVer, releaseList))
				{
					return true;
				}
			} else
			{
				if (isVersionsCompared(dbVer, versionS))
				{
					return true;
				}
			}

			supportedVersionsList.append("~   * ");
			supportedVersionsList.append(versionAlias);
			if (releaseLst.size() > 0)
			{
				supportedVersionsList.append(": ");
				supportedVersionsList.append(releaseList.toString());
			}
		}
		return false;
	}

	/**
	 * Must run before either public check, since a null m_dbVersion reaches the MultiLevelVersion
	 * constructor.
	 */
	public static void setDdbVersion(String version)
	{
		m_dbVersion = version;
	}

}
