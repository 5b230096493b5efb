/*
 * Applies registry changes for the upgrade and refreshes i3fp registry files from the distribution
 * zip. doWork marks the thread as main while it runs and restores the previous flag in a finally
 * block. It runs update, then removes every ".status" file under two registry trees, then
 * refreshes the proxy-specific registry files. update deletes obsolete keys and sets fixed values.
 * It also adjusts collapse settings on SQL Server and Sybase collector instances, and re-extracts
 * a fixed list of registry files.
 */
package com.sydalia.infra.upgrade.v96xToV963;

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
	 * Folder expected to contain psin_i3fp_ALL.zip, read by extractFileFullPath.
	 */
	private String m_distributionFolder;
	
	public I3RegistryUpgrade(String distributionFolder)
	{
		m_distributionFolder = distributionFolder;
	}
	
	public void doWork()
	throws PssInternalException
	{
		// The prior flag is saved so it comes back even if a step throws.
		boolean isMain = MainThread.isMainThread();
		try
		{
			MainThread.setMainThread(true);
			update();
			// This sweep removes ".status" files across both whole trees, not only those of the
			// files extracted by update.
			deleteSyncFiles();
			RegistryProxySpecificFiles.refresh();
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}
	}
	
	private void deleteSyncFiles()
	throws PssInternalException
	{
		// The tree is made writable before anything in it is deleted.
		new EnhancedFile("./products/i3fp/registry").makeWritableDefault();
		deleteSyncFiles("./products/i3fp/registry");
		new EnhancedFile("./products/i3fp/main/registry_proxies").makeWritableDefault();
		deleteSyncFiles("./products/i3fp/main/registry_proxies");
	}
	
	private void deleteSyncFiles(String path)
	throws PssInternalException
	{
		File file = new File(path);
		// A regular file is removed only if it ends in ".status". Other files are kept, and
		// directories are walked recursively.
		if (file.isFile())
		{
			if (file.getName().endsWith(".status"))
			{
				file.delete();
			}
			return;
		}
		for (File child : file.listFiles())
		{
			deleteSyncFiles(child.getPath());
		}
	}
	
	private void update()
	throws PssInternalException
	{
		// The registry folder is made writable before the QuickRegistry writes and extractions
		// below.
		new EnhancedFile("./products/i3fp/registry/").makeWritableDefault();
		
		//Remove analyzer3 setting
		QuickRegistry.delete("/registry/products/infrastructure/agents/ivp/IS/FP/analyzers/analyzer3");
		
		//Remove new-api-enabled setup setting
		QuickRegistry.delete("/registry/products/infrastructure/setup/settingsscripts-new-api-enabled");
		
		//Reset included updates
		QuickRegistry.setValue("/registry/products/infrastructure/update/settings/included-updates","||");
		
		//Collect injector statistics
		QuickRegistry.setValue("/registry/products/infrastructure/sts/settings/collect-injector-statistics","true");
		
		//Make agents send sap files
		updateSapPerAgent();
		
		//MAIN: update settings collapsing
		updateCollapse(RegisteredProductSqlServer.TYPE_COLLECTOR,
			RegisteredProductSqlServer.TECHNOLOGY_SQL,
			"/registry/products/indepth-sql-server/hosts/");
		updateCollapse(RegisteredProductSybase.TYPE_COLLECTOR,
			RegisteredProductSybase.TECHNOLOGY_SYBASE,
			"/registry/products/indepth-sybase/hosts/");
		
		//MAIN: update i3fp registry files
		//registry
		extractFullFile("settings.xml");
		//action_item
		extractFullFile("action-item/products/IN.xml");
		//agents
		extractFullFile("agents/ivp/IN.xml");
		extractFullFile("agents/ivp/IS.xml");
		//informer
		extractFullFile("informer/products/IN.xml");
		//license
		extractFullFile("license/settings.xml");
		//logger
		extractFullFile("logger/settings/consts.xml");
		//scheduler
		extractFullFile("scheduler/products/INBA.xml");
		//setup
		extractFullFile("setup/products/IS.xml");
		//support
		extractFullFile("support/products/IN.xml");
		extractFullFile("support/products/PW.xml");
		//role
		extractFullFile("roles/configuration/ui/IN.xml");
	}
	
	private void updateCollapse(ComponentInstallationTypeCollector collector, 
		TechnologyCode technology, String pathPrefix)
	throws PssInternalException
	{
		for (DbInstallation installation : DbInstallations.loadByComponentInstallationTypeGlobal(collector, true))
		{
			for (DbInstance instance : installation.getInstallationInstances(true).getInstances().filterByTechnology(technology))
			{
				String file = pathPrefix + installation.getServer().getName();
				// For server "srv1" and instance "db1" under the Sybase prefix, the container is
				// "/registry/products/indepth-sybase/hosts/srv1/db1/collector/".
				String container = file + "/" + instance.getName() + "/collector/";
				String pathMaxStatements = container + "/pss_max_statements_per_collapse";
				String pathFilter = container + "/pss_collapsed_filter_but_one";
				String value = QuickRegistry.getValue(pathMaxStatements, instance.getProxy());
				// Only an exact "21" is changed. With "21", the filter becomes YES and the maximum
				// becomes 1; with "5", the instance is left alone.
				if (!value.equals("21"))
				{
					//only change the setting when it is 21
					continue;
				}
				
				//Change registry
				QuickRegistry.setValue(pathFilter,"YES",instance.getProxy());
				QuickRegistry.setValue(pathMaxStatements,"1",instance.getProxy());
				
				//Also update proxy files
				QuickRegistryFileSync.syncFileToProxyByPath(file, instance.getProxy().getId(), false);
			}
		}
	}
	
	private void updateSapPerAgent()
	throws PssInternalException
	{
		//Turn on
		QuickRegistry.setValue("/registry/products/infrastructure/agents/settings/sap-per-agent",true);
	}
	
	private void extractFullFile(String fileName)
	throws PssInternalException
	{
		//products directory
		String filePath = "./products/i3fp/registry/products/infrastructure/" + fileName;
		extractFileFullPath(filePath);
	}
	
	private void extractFileFullPath(String filePath)
	throws PssInternalException
	{
		//Logging
		UpgradeScriptV963.log("updating " + filePath);
		//Remove leading "./" or ".\" if exists
		if(filePath.startsWith("./") || filePath.startsWith(".\\")) filePath = filePath.substring(2);
		//create necessary folders
		new EnhancedFile(filePath).createFoldersForFile();

		//get registry file from distribution and raw-extract it, provide filepath as extract path
		EnhancedZipFile zip = new EnhancedZipFile(m_distributionFolder + "/" + "psin_i3fp_ALL.zip");
		zip.extractFile(filePath, null);
		//Clear any status file that may have existed for this file
		new LocalFilesUtility().deleteFileRecursive(filePath + ".status");
	}
}
