/*
 * Renames DDML files that belong to uninstalled DDML lists, meaning files whose name ends in
 * ddmls.xml.uninstall. Such lists are searched first in the base schema folder, then in the
 * tables_definition folder named by the registry's PW value. Each list is parsed, and every
 * pw-ddml-file and ps-ddml-file it names that exists in that folder gets an .uninstall suffix.
 * Registry reads go through the local DB server's proxy, which is fixed at construction.
 */
package com.sydalia.infra.upgrade.v96xToV961;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.dbms.install.BaseSchemaInstaller;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 *
 * This class iterates over all ddmls xmls that were uninstalled and marks the ddml files they include as uninstalled too.
 *
 */
public class DdmlFixer
{
	private DbProxy m_proxy;
	/**
	 * @throws PssInternalException
	 */
	public DdmlFixer() throws PssInternalException {
		// Every registry read and log line in this class uses this proxy from the site
		// configuration's local DB server.
		m_proxy = new SiteConfigParms().getLocalDbServer().getProxy();
	}

	/**
	 * @throws PssInternalException
	 *
	 */
	public void doWork() throws PssInternalException {
		// The base folder is always processed, even when the registry holds no upgrade record.
		checkDeletedDdmlFiles(BaseSchemaInstaller.m_ddmlFolder);

		Element updateNode = QuickRegistry.getTree("/registry/products/infrastructure/update/ddmls", m_proxy, false);

		// A missing ddmls node, or a missing PW child, means no upgrade folder is recorded, so
		// only the base folder is handled.
		if (updateNode == null) {
			return;
		}

		String lastDDMLSUpgradeFolder = updateNode.getChildText("PW");

		if (lastDDMLSUpgradeFolder == null) {
			return;
		}

		// For a PW value of 961 this gives products/dbms/files/tables_definition_961/.
		String lastUpgradeDisrectoryFullPAth = "products/dbms/files/tables_definition_" +  lastDDMLSUpgradeFolder + "/";
		checkDeletedDdmlFiles(lastUpgradeDisrectoryFullPAth);
	}

	/**
	 * @param folderName
	 * @throws PssInternalException
	 */
	private void checkDeletedDdmlFiles(String folderName) throws PssInternalException {
		UpgradeScriptV961.log("Checking uninstalled ddmls on proxy " + m_proxy.getAlias() + " folder " +  folderName);
		List<File> uninstallDdmls = getUninstalledDdmls(folderName);

		for (File uninstallFile : uninstallDdmls) {
			handleUninstalledDdml(folderName, uninstallFile);
		}
	}

	/**
	 * @param folderName
	 * @param uninstallDdml
	 * @throws PssInternalException
	 */
	private void handleUninstalledDdml(String folderName, File uninstallDdml) throws PssInternalException {
		XmlBuilder xmlBuilder = new XmlBuilder(uninstallDdml);
		Element ddmlFilesNode = xmlBuilder.getRoot();
		// A wrong root aborts the whole run with an InfraException, and files renamed from earlier
		// lists stay renamed.
		if (ddmlFilesNode.getName().equals("ddml-files") == false) {
			throw new InfraException(null, "The file " + uninstallDdml.getPath() + " XML is misformatted. Root element should be " +  "ddml-files");
		}

		ArrayList<Element> includedFiles = new ArrayList<>();

		includedFiles.addAll(XmlUtility.getChildren(ddmlFilesNode, "pw-ddml-file"));
		includedFiles.addAll(XmlUtility.getChildren(ddmlFilesNode, "ps-ddml-file"));

		for (Element ddmlFileNode : includedFiles)
		{
			// Names resolve relative to the folder that holds the list; for example, name t.ddml
			// in folder F gives F/t.ddml.
			String fileName = folderName + "/" +  ddmlFileNode.getAttributeValue("name");
			File uninstallDdmlFile = new File(fileName);

			// Listed files that are absent, including ones already renamed by an earlier run, are
			// skipped, so a rerun does not fail on them.
			if (uninstallDdmlFile.exists()) {
				LocalFilesUtility localFilesUtility = new LocalFilesUtility();
				localFilesUtility.moveFile(uninstallDdmlFile.getPath(), uninstallDdmlFile.getPath() + ".uninstall");
			}
		}
	}

	/**
	 * @param folder
	 * @throws PssInternalException
	 *
	 */
	private List<File> getUninstalledDdmls(String folder) throws PssInternalException {
		ArrayList<File> uninstallDdmls = new ArrayList<>();
		File directory = new File(folder);
		File[] files = directory.listFiles();
		// listFiles returns null when the folder is missing or cannot be read; that gives an empty
		// list instead of an error.
		if (files == null) {
			return uninstallDdmls;
		}

		for (File file : files) {
			// Matching is on the name suffix only, for example core_ddmls.xml.uninstall, and
			// subfolders are not searched.
			if (file.getName().endsWith("ddmls.xml.uninstall")) {
				uninstallDdmls.add(file);
			}
		}
		return uninstallDdmls;
	}
}
