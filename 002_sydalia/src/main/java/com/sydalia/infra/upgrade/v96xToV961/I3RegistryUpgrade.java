/*
 * Upgrades the I3 registry as an upgrade step. doWork runs with the main-thread flag set and
 * restores the caller's flag afterwards, even on failure. Inside, update edits registry values,
 * rewrites collapse settings per collector instance and re-extracts a fixed list of registry files
 * from the distribution zip. Then the .status sync files under both I3 registry folders are
 * deleted, and the proxy-specific registry files are refreshed.
 */
package com.sydalia.infra.upgrade.v96xToV961;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.zip.EnhancedZipFile;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import java.io.File;

public class I3RegistryUpgrade
{
	/**
	 * Folder holding psin_i3fp_ALL.zip, from which the registry files are re-extracted.
	 */
	private String m_distributionFolder;

	public I3RegistryUpgrade(String distributionFolder)
	{
		m_distributionFolder = distributionFolder;
	}

	/**
	 * @throws PssInternalException
	 */
	public void doWork() throws PssInternalException
	{
		// Saved so that the finally block restores the caller's own flag instead of leaving it set
		// to true.
		boolean isMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(true);

			update();
			// the I3 sync status files are removed after the registry files were updated
			deleteSyncFiles();

			RegistryProxySpecificFiles.refresh();
		} finally {
			MainThread.setMainThread(isMain);
		}
	}

	/**
	 * @throws PssInternalException 
	 *
	 */
	private void deleteSyncFiles() throws PssInternalException
	{
		// Each folder is made writable before its .status files are deleted.
		new EnhancedFile("./products/i3fp/registry").makeWritableDefault();
		deleteSyncFiles("./products/i3fp/registry");
		new EnhancedFile("./products/i3fp/main/registry_proxies").makeWritableDefault();
		deleteSyncFiles("./products/i3fp/main/registry_proxies");
	}

	/**
	 * @param basePath
	 * @throws PssInternalException
	 */
	private void deleteSyncFiles(String basePath) throws PssInternalException
	{
		File file = new File(basePath);
		// Recursive walk: a plain file is deleted only if its name ends in .status, and a folder
		// is descended into through every child.
		if (file.isFile()) {
			if (file.getName().endsWith(".status")) {
				file.delete();
			}
			return;
		}

		for (File child : file.listFiles()) {
			deleteSyncFiles(child.getPath());
		}
	}

	/**
	 * @throws PssInternalException
	 *
	 */
	private void update() throws PssInternalException
	{
		// Made writable before any registry value is changed or file extracted.
		new EnhancedFile("./products/i3fp/registry/").makeWritableDefault();

		QuickRegistry.delete("/registry/products/infrastructure/agents/ivp/IS/FP/analyzers/analyzer3");
		QuickRegistry.delete("/registry/products/infrastructure/setup/settingsscripts-new-api-enabled");
		QuickRegistry.setValue("/registry/products/infrastructure/update/settings/included-updates", "||");
		QuickRegistry.setValue("/registry/products/infrastructure/sts/settings/collect-injector-statistics", "true");
		updateSapPerAgent();

		updateCollapse(RegisteredProductSqlServer.TYPE_COLLECTOR, RegisteredProductSqlServer.TECHNOLOGY_SQL, "/registry/products/indepth-sql-server/hosts/");
		updateCollapse(RegisteredProductSybase.TYPE_COLLECTOR, RegisteredProductSybase.TECHNOLOGY_SYBASE, "/registry/products/indepth-sybase/hosts/");

		extractFullFile("settings.xml");
		extractFullFile("action-item/products/IN.xml");
		extractFullFile("agents/ivp/IN.xml");
		extractFullFile("agents/ivp/IS.xml");
		extractFullFile("informer/products/IN.xml");
		extractFullFile("license/settings.xml");
		extractFullFile("logger/settings/consts.xml");
		extractFullFile("scheduler/products/INBA.xml");
		extractFullFile("setup/products/IS.xml");
		extractFullFile("support/products/IN.xml");
		extractFullFile("support/products/PW.xml");
		extractFullFile("roles/configuration/ui/IN.xml");
	}

	/**
	 * @param componentInstallationTypeCollector
	 * @param technologyCode
	 * @param pathPrefix
	 * @throws PssInternalException
	 */
	private void updateCollapse(ComponentInstallationTypeCollector componentInstallationTypeCollector, TechnologyCode technologyCode, String pathPrefix) throws PssInternalException
	{
		// Covers each collector installation of the given type and each of its instances of the
		// given technology.
		for (DbInstallation i3Installation : DbInstallations.loadByComponentInstallationTypeGlobal(componentInstallationTypeCollector, true)) {
			for (DbInstance instance : i3Installation.getInstallationInstances(true).getInstances().filterByTechnology(technologyCode)) {
				// Example: prefix /registry/products/indepth-sybase/hosts/, server S1 and instance
				// I1 give file .../hosts/S1 and container .../hosts/S1/I1/collector/.
				String file = pathPrefix + i3Installation.getServer().getName();
				String container = file + "/" + instance.getName() + "/collector/";
				String pathMaxStatements = container + "/pss_max_statements_per_collapse";
				String pathFilter = container + "/pss_collapsed_filter_but_one";

				String value = QuickRegistry.getValue(pathMaxStatements, instance.getProxy());
				// Only instances whose limit still reads exactly "21" are changed; each of them
				// gets the filter set to YES and the limit set to 1.
				if (!value.equals("21")) continue;

				QuickRegistry.setValue(pathFilter, "YES", instance.getProxy());
				QuickRegistry.setValue(pathMaxStatements, "1", instance.getProxy());

				// The whole host file is then synced to the instance's own proxy, which is also
				// the proxy the values were written through.
				QuickRegistryFileSync.syncFileToProxyByPath(file, instance.getProxy().getId(), false);
			}
		}
	}

	/**
	 * @throws PssInternalException
	 *
	 */
	private void updateSapPerAgent() throws PssInternalException
	{
		QuickRegistry.setValue("/registry/products/infrastructure/agents/settings/sap-per-agent", true);
	}

	/**
	 *
	 * @param fileName
	 */
	private void extractFullFile(String fileName) throws PssInternalException
	{
		// For example "settings.xml" becomes
		// ./products/i3fp/registry/products/infrastructure/settings.xml.
		String filePath = "./products/i3fp/registry/products/infrastructure/" + fileName;
		extractFileFullPath(filePath);
	}

	/**
	 * @throws PssInternalException
	 *
	 */
	private void extractFileFullPath(String filePath) throws PssInternalException
	{
		UpgradeScriptV961.log("updating " + filePath);

		// The leading "./" or ".\" is dropped, so the same relative path serves as both the zip
		// entry name and the target, for example
		// products/i3fp/registry/products/infrastructure/settings.xml.
		if (filePath.startsWith("./") || filePath.startsWith(".\\")) {
			filePath = filePath.substring(2);
		}

		// Parent folders are created first so the extracted file can be written even where its
		// folder did not exist yet.
		new EnhancedFile(filePath).createFoldersForFile();
		// The zip is opened anew for each file extracted.
		EnhancedZipFile zip = new EnhancedZipFile(m_distributionFolder + "/psin_i3fp_ALL.zip");
		zip.extractFile(filePath, null);

		// remove status file
		new LocalFilesUtility().deleteFileRecursive(filePath + ".status");
	}
}
