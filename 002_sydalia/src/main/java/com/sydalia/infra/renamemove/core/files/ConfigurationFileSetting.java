package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.HashSet;

import org.jdom.Element;

/**
 * represents one fileset setting, which represents a single file, or recursive
 * set of files (**), to be relocated
 */

public class ConfigurationFileSetting {

	private static final String FILESET = "fileset";
	private static final String FROM = "from";
	private static final String TO = "to";
	private static final String PATTERN_INSTANCE = "%instance%";
	private static final String PATTERN_SERVER = "%server%";
	public static final String PATTERN_WILDCARD = "**";
	private String m_from;
	private String m_to;

	/**
	 * Both the from and to texts are mandatory; surrounding whitespace is trimmed so a trailing
	 * "**" is still recognised.
	 */
	public ConfigurationFileSetting(Element xml, InstallationConfigurationFilesSettings settings)
			throws PssInternalException {
		m_from = XmlUtility.getChildTextMandatory(xml, FROM).trim();
		m_to = XmlUtility.getChildTextMandatory(xml, TO).trim();
	}

	public ConfigurationFileSetting(String from, String to, InstallationConfigurationFilesSettings settings)
			throws PssInternalException {
		m_from = from;
		m_to = to;
	}

	/**
	 * returns the file setting in xml format, to be saved in the global registry
	 */
	public Element getRegistryXml(int order) {
		// The order number is part of the element name, e.g. order 2 gives "fileset2", so settings
		// stored together keep distinct names.
		Element root = new Element(FILESET + order);
		root.addContent(new Element(FROM).setText(m_from));
		root.addContent(new Element(TO).setText(m_to));
		return root;
	}

	/**
	 * Pulls the configuration files of this setting from the source server and
	 * writes them, under their target names, into the given folder.
	 * 
	 * @throws PssInternalException
	 */
	public void pullAndPush(DbServer fromServer, String fromInstanceName, DbServer toServer, String toInstanceName,
			String folder) throws PssInternalException {
		pullAndPushCommon(fromServer, fromInstanceName, toServer, toInstanceName, folder);
	}

	/**
	 * Pulls the configuration files of this setting from the source server and
	 * returns them, with their data, in xml format.
	 * 
	 * @throws PssInternalException
	 */
	public Element pullToXml(DbServer fromServer, String fromInstanceName) throws PssInternalException {
		return pullAndPushCommon(fromServer, fromInstanceName, null, null, null);
	}

	/**
	 * Pushes the files based on a configuration set at a given folder, in the
	 * section-specific target path
	 * 
	 * @throws PssInternalException
	 */
	public void pushFromXml(Element xml, String folder, DbServer toServer, String toInstanceName)
			throws PssInternalException {
		for (Object fileObject : xml.getChildren(HandledFile.FILE)) {
			Element fileXml = (Element) fileObject;
			HandledFile file = new HandledFile(this, fileXml);
			file.pushToFolder(toServer, toInstanceName, folder, fileXml);
		}
	}

	/**
	 * With a null target server each file comes back as xml and is appended; otherwise files are
	 * written to the folder and nothing but from and to is returned.
	 */
	private Element pullAndPushCommon(DbServer fromServer, String fromInstanceName, DbServer toServer,
			String toInstanceName, String folder) throws PssInternalException {
		Element root = new Element(FILESET);
		root.addContent(new Element(FROM).setText(m_from));
		root.addContent(new Element(TO).setText(m_to));
		for (HandledFile file : getHandledFiles(fromServer, fromInstanceName)) {
			Element fileXml = file.pullAndPush(toServer, toInstanceName, folder);
			if (fileXml != null)
				root.addContent(fileXml);
		}
		return root;
	}

	/**
	 * Returns a list of files to be relocated, based on constant or wildcard
	 * **
	 * 
	 * @throws PssInternalException
	 */
	private HashSet<HandledFile> getHandledFiles(DbServer fromServer, String fromInstanceName)
			throws PssInternalException {
		// Files that do not exist on the source server are dropped, so a missing single file or an
		// empty folder yields an empty set, not an error.
		HashSet<HandledFile> files = new HashSet();
		String from = replaceVariables(m_from, fromServer.getName(), fromInstanceName);
		if (from.endsWith(PATTERN_WILDCARD)) {
			from = from.substring(0, from.length() - PATTERN_WILDCARD.length()); // truncate
																					// the
																					// **
			FilesHandler handler = new FilesHandler(fromServer);
			for (String fileName : handler.getAllFilesList(from)) {
				HandledFile file = new HandledFile(this, fromServer, fileName, from);
				addHandledFile(files, file);
			}
		} else {
			// A null wildcard prefix marks a single file, so no dynamic name section is kept for
			// it.
			HandledFile file = new HandledFile(this, fromServer, from, null);
			addHandledFile(files, file);
		}
		return files;
	}

	/**
	 * Replaces a variable string with actual data
	 * 
	 * @throws PssInternalException
	 */
	public String replaceVariables(String pattern, String serverName, String instanceName) throws PssInternalException {
		String result = pattern;
		result = new EnhancedString(result).replaceAll(PATTERN_SERVER, serverName);
		if (instanceName != null)
			result = new EnhancedString(result).replaceAll(PATTERN_INSTANCE, instanceName);
		return result;
	}

	private void addHandledFile(HashSet<HandledFile> files, HandledFile file) throws PssInternalException {
		if (file.exists()) {
			files.add(file);
		}
	}

	public String getToFileSetting() {
		return m_to;
	}

	public String toString() {
		return "from " + m_from + "\nto " + m_to;
	}

}
