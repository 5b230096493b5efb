/*
 * Resets file-based sync state during the upgrade. It clears the etc and temp sync folders,
 * keeping only MAIN_IN_SYNC_DIFF.xml. On the main side it then rebuilds the per-proxy sync files
 * and starts a local sync. The order matters: deletion comes first, so the sync runner starts from
 * the rebuilt proxy files.
 */
package com.sydalia.infra.upgrade.v96xToV963;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.sync.core.SyncFilesHandler;
import com.sydalia.shared.util.sync.core.SyncRunner;

import java.io.File;

public class HandleSync
{
	/**
	 * When false, doWork only deletes files; proxy handling and the sync start are skipped.
	 */
	private boolean m_isMain;
	
	public HandleSync(boolean isMain)
	{
		m_isMain = isMain;
	}
	
	public void doWork()
	throws PssInternalException
	{
		//Clean folders and sync files from etc and temp folders
		deleteSyncFiles();
		
		if (m_isMain)
		{
			//Add proxy sync files
			handleProxySyncFiles();
		}
		
		if (m_isMain)
		{
			//Start local sync process
			new SyncRunner(true,true,true,true).startLocalSync();
		}
	}
	
	private void deleteSyncFiles()
	throws PssInternalException
	{
		deleteSyncFiles(SyncFilesHandler.FILES_ETC_PATH);
		deleteSyncFiles(SyncFilesHandler.FILES_TEMP_PATH);
	}
	
	private void deleteSyncFiles(String path)
	throws PssInternalException
	{
		for (File file : new File(path).listFiles())
		{
			if (!file.getName().equals("MAIN_IN_SYNC_DIFF.xml"))
			{
				// The return value of delete is ignored, and a directory that is not empty stays
				// in place.
				file.delete();
			}
		}
	}
	
	private void handleProxySyncFiles()
	throws PssInternalException
	{
		for (DbProxy dbProxy : DbProxies.loadAll(true))
		{
			// Every loaded proxy gets its template postfix cleared before its proxy sync file is
			// added or removed.
			removeSyncSuffix(dbProxy);
			
			if (!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(dbProxy))
			{
				// Proxies without Main installed get a proxy sync file.
				SyncFilesHandler.addProxyFile(dbProxy.getId(),null);
				continue;
			}
			//Main is installed on this proxy: remove its proxy sync file
			String path = SyncFilesHandler.getProxyFile(dbProxy.getId());
			new File(path).delete();
			// delete reports failure only through its result, so existence is checked afterwards
			// and the upgrade is stopped if the file is still there.
			if (new File(path).exists())
			{
				throw new InfraException(null,"failed removing file " + path);
			}
		}
	}
	
	private void removeSyncSuffix(DbProxy dbProxy)
	throws PssInternalException
	{
		// The settings directory is created first so the setValue below has a parent node to write
		// into.
		QuickRegistry.createDir("/registry/products/infrastructure/sync/settings",dbProxy);
		QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix",
			"",dbProxy);
	}
}
