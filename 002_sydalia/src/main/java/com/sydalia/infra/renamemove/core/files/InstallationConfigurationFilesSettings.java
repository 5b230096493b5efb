package com.sydalia.infra.renamemove.core.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * represents the configuration files settings, which represent the file moves
 */

public class InstallationConfigurationFilesSettings {

	public static final String REGISTRY_PATH = "/registry/products/infrastructure/local_configuration/products/";
	private static final String FILES = "files";

	private ProductCode m_productCode;
	private InstallationCode m_installationCode;
	private LinkedList<ConfigurationFileSetting> m_settings = new LinkedList<ConfigurationFileSetting>();

	public InstallationConfigurationFilesSettings(ProductCode productCode, InstallationCode installationCode)
			throws PssInternalException {
		m_productCode = productCode;
		m_installationCode = installationCode;
		// fill the current ones
		Element result;
		// A product or installation with no stored entry leaves the settings list empty rather
		// than failing.
		try {
			result = QuickRegistry.getTree(REGISTRY_PATH + productCode.getCode() + "/" + FILES + "/"
					+ installationCode.getCode());
		} catch (Exception e) {
			RenameMoveLogger.getLogger().fine("ignoring not found", e);
			return;
		}
		getSettings(result);
	}

	private void getSettings(Element result) throws PssInternalException {
		for (Object child : result.getChildren()) {
			Element xml = (Element) child;
			add(new ConfigurationFileSetting(xml, this));
		}
	}

	public void clear() {
		m_settings = new LinkedList<ConfigurationFileSetting>();
	}

	public void add(ConfigurationFileSetting setting) {
		m_settings.add(setting);
	}

	/**
	 * stores the defined configuration in the infrastructure folder for the
	 * product
	 * 
	 * @throws PssInternalException
	 */
	public void setToRegistry() throws PssInternalException {
		// Settings of all installations of the product live in one tree, which is read, changed
		// and written back whole.
		String path = REGISTRY_PATH + m_productCode.getCode();
		Element root;
		try {
			root = QuickRegistry.getTree(path);
		} catch (Exception e) {
			RenameMoveLogger.getLogger().fine("ignoring not found", e);
			// With no stored tree a new root named after the product code is started.
			root = new Element(m_productCode.getCode());
		}
		Element files = root.getChild(FILES);
		if (files == null) {
			files = new Element(FILES);
			root.addContent(files);
		}
		// overwrite the same installation name
		files.removeChild(m_installationCode.getCode());
		// Settings are numbered from 1 in list order, so the stored order matches the order they
		// are applied in.
		Element installation = new Element(m_installationCode.getCode());
		files.addContent(installation);
		int i = 0;
		for (ConfigurationFileSetting setting : m_settings) {
			i++;
			installation.addContent(setting.getRegistryXml(i));
		}
		QuickRegistry.createDir(path);
		// The whole tree is written under the common registry path, replacing what was there for
		// this product.
		QuickRegistry.setTree(REGISTRY_PATH, root);
	}

	private String getTempFolder(DbServer toServer) throws PssInternalException {
		// The folder name includes a time stamp so separate runs do not share a temporary folder.
		String tempFolderName = m_productCode.getCode() + "_" + m_installationCode + "_" + "_"
				+ new EnhancedTime().getTimeForFileName();
		String tempFolderPath = "./products/i3fp/local_configuration/" + tempFolderName;
		return tempFolderPath;
	}

	/**
	 * Pulls the configuration files of all settings from the source server,
	 * gathers them in a temporary folder under their target names and sends
	 * that folder to the target server.
	 * 
	 * @throws PssInternalException
	 */
	public void pullAndPush(DbServer fromServer, String fromInstanceName, DbServer toServer, String toInstanceName)
			throws PssInternalException {
		// All settings write into one temporary folder, which is then sent as a single push.
		String folder = getTempFolder(toServer);
		for (ConfigurationFileSetting setting : m_settings) {
			setting.pullAndPush(fromServer, fromInstanceName, toServer, toInstanceName, folder);
		}
		sendPushRequest(toServer, folder);
	}

	public static void sendPushRequest(DbServer toServer, String folder) throws PssInternalException {
		// The local temporary folder is deleted only after the push returns without an exception.
		RemoteFolder.sendPushRequest(toServer, folder, true);
		new LocalFilesUtility().deleteFileRecursive(folder);
	}

	/**
	 * Pulls the configuration files of all settings from the source server and
	 * returns them, with their data, in xml format.
	 * 
	 * @throws PssInternalException
	 */
	public Element pullToXml(DbServer fromServer, String fromInstanceName) throws PssInternalException {
		Element root = new Element("settings");
		for (ConfigurationFileSetting setting : m_settings) {
			Element data = setting.pullToXml(fromServer, fromInstanceName);
			root.addContent(data);
		}
		return root;
	}

	/**
	 * Pushes the files based on a configuration set at a given folder, in the
	 * section-specific target path
	 * 
	 * @throws PssInternalException
	 */
	public void pushFromXml(Element xml, DbServer toServer, String toInstanceName) throws PssInternalException {
		// No push is sent when the xml holds no settings, so an empty input changes nothing on the
		// target server.
		boolean hasData = false;
		String folder = getTempFolder(toServer);
		for (Object setting : xml.getChildren()) {
			Element settingsXml = (Element) setting;
			pushFromXmlSetting(settingsXml, folder, toServer, toInstanceName);
			hasData = true;
		}
		if (hasData)
			sendPushRequest(toServer, folder);
	}

	private void pushFromXmlSetting(Element xml, String folder, DbServer toServer, String toInstanceName)
			throws PssInternalException {
		// Each child carries its own from and to, so the setting is rebuilt from it rather than
		// taken from the stored list.
		ConfigurationFileSetting setting = new ConfigurationFileSetting(xml, this);
		setting.pushFromXml(xml, folder, toServer, toInstanceName);
	}

}
