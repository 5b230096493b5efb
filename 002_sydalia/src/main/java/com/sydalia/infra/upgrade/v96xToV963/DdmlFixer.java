/*
 * Moves DDML table-definition files named in "ddmls.xml.uninstall" manifests aside by appending
 * ".uninstall" to their names. doWork processes the installer's DDML folder first, then the folder
 * of the last recorded DDML update. For each folder, checkDeletedDdmlFiles collects the manifests,
 * and handleUninstalledDdml parses each one and moves every listed file that exists. The database
 * proxy of the local server is used for logging and for the registry lookup.
 */
package com.sydalia.infra.upgrade.v96xToV963;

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

public class DdmlFixer
{
	private DbProxy m_proxy;
	
	public DdmlFixer()
	throws PssInternalException
	{
		m_proxy = new SiteConfigParms().getLocalDbServer().getProxy();
	}
	
	public void doWork()
	throws PssInternalException
	{
		//clean files of current binaries folder
		checkDeletedDdmlFiles(BaseSchemaInstaller.m_ddmlFolder);
		
		//Find last update and construct relative path to it and run on it
		Element ddmls = QuickRegistry.getTree("/registry/products/infrastructure/update/ddmls", m_proxy, false);
		// Without the update registry subtree, only the binaries folder is processed.
		if (ddmls == null)
		{
			return;
		}
		String lastDDMLSUpgradeFolder = ddmls.getChildText("PW");
		if (lastDDMLSUpgradeFolder == null)
		{
			return;
		}
		// If PW holds "5", the folder processed is "products/dbms/files/tables_definition_5/".
		String lastUpgradeDisrectoryFullPAth = "products/dbms/files/tables_definition_" + lastDDMLSUpgradeFolder + "/";
		checkDeletedDdmlFiles(lastUpgradeDisrectoryFullPAth);
	}
	
	private void checkDeletedDdmlFiles(String folderName)
	throws PssInternalException
	{
		UpgradeScriptV963.log("Checking uninstalled ddmls on proxy " + m_proxy.getAlias()
			+ " folder " + folderName);
		//Get *all* ddml.xml.uninstall files in folder
		List<File> uninstallDdmls = getUninstalledDdmls(folderName);
		//now check each ddml.xml.uninstall file and uninstall all deleted binary ddml.xml inside it
		for (File uninstallFile : uninstallDdmls)
		{
			handleUninstalledDdml(folderName, uninstallFile);
		}
	}
	
	private List<File> getUninstalledDdmls(String folder)
	throws PssInternalException
	{
		ArrayList<File> uninstallDdmls = new ArrayList<File>();
		File[] files = new File(folder).listFiles();
		for (File file : files)
		{
			// The match is by suffix, so "a.ddmls.xml.uninstall" is also picked up, and subfolders
			// are not searched.
			if (file.getName().endsWith("ddmls.xml.uninstall"))
			{
				uninstallDdmls.add(file);
			}
		}
		return uninstallDdmls;
	}
	
	private void handleUninstalledDdml(String folderName, File file)
	throws PssInternalException
	{
		Element root = new XmlBuilder(file).getRoot();
		// A manifest with any other root stops the whole upgrade step with an InfraException.
		if (!root.getName().equals("ddml-files"))
		{
			throw new InfraException(null,"The file " + file.getPath() + " XML is misformatted. Root element should be " +
				"ddml-files");
		}
		// Entries under "pw-ddml-file" are moved before those under "ps-ddml-file".
		ArrayList<Element> includedFiles = new ArrayList<Element>();
		includedFiles.addAll(XmlUtility.getChildren(root,"pw-ddml-file"));
		includedFiles.addAll(XmlUtility.getChildren(root,"ps-ddml-file"));
		
		for (Element includedFileElement : includedFiles)
		{
			String fileName = folderName + "/" + includedFileElement.getAttributeValue("name");
			File includedFile = new File(fileName);
			// Entries that are already gone are skipped, so running the step again after a partial
			// run does not fail on files it moved before.
			if (!includedFile.exists()) continue;
			new LocalFilesUtility().moveFile(includedFile.getPath(), 
				includedFile.getPath() + ".uninstall");
		}
	}
}
