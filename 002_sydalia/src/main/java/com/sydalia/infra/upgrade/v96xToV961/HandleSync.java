package com.sydalia.infra.upgrade.v96xToV961;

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
	 * A proxy-side run only deletes sync files; main-only steps are skipped.
	 */
	private boolean m_isMain = false;

	public HandleSync(boolean isMain)
	{
		m_isMain = isMain;
	}

	/**
	 * @throws PssInternalException 
	 *
	 */
	public void doWork() throws PssInternalException
	{
		// delete part of sync files
		deleteSyncFiles();

		// handle the proxies sync files
		if (m_isMain) handleProxySyncFiles();


		// sync main
		if (m_isMain) {
			// Runs last, after old sync files were deleted and proxy sync files rebuilt, and only
			// on main.
			new SyncRunner(true, true, true, true).startLocalSync();
		}
	}

	/**
	 * @throws PssInternalException
	 *
	 */
	private void deleteSyncFiles() throws PssInternalException
	{
		deleteSyncFiles(SyncFilesHandler.FILES_ETC_PATH);
		deleteSyncFiles(SyncFilesHandler.FILES_TEMP_PATH);
	}

	/**
	 * @param folderPath
	 * @throws PssInternalException
	 */
	private void deleteSyncFiles(String folderPath) throws PssInternalException
	{
		File folder = new File(folderPath);
		// The folder must exist, since listFiles returns null otherwise.
		for (File file : folder.listFiles()) {
			// MAIN_IN_SYNC_DIFF.xml is kept; every other entry in the folder is deleted, and
			// delete results are not checked.
			if (file.getName().equals("MAIN_IN_SYNC_DIFF.xml")) continue;
			file.delete();
		}
	}

	/**
	 * @throws PssInternalException
	 *
	 */
	private void handleProxySyncFiles() throws PssInternalException
	{
		// get all proxies
		DbProxies proxies = DbProxies.loadAll(true);
		for (DbProxy dbProxy : proxies) {
			// clear the sync suffix setting
			removeSyncSuffix(dbProxy);

			if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(dbProxy)) {
				// remove the sync status proxy
				String file = SyncFilesHandler.getProxyFile(dbProxy.getId());
				new File(file).delete();
				// File.delete reports failure only through its return value, so existence is
				// checked to stop the upgrade if the file remains.
				if (new File(file).exists()) {
					throw new InfraException(null, "failed removing file " + file);
				}
			} else {
				// for proxies without infrastructure, add the proxy sync file
				SyncFilesHandler.addProxyFile(dbProxy.getId(), null);
			}
		}
	}

	/**
	 * @param dbProxy
	 * @throws PssInternalException
	 *
	 */
	private void removeSyncSuffix(DbProxy dbProxy) throws PssInternalException
	{
		// The settings directory is created first so the value below has a place to be stored. The
		// empty string clears the postfix.
		QuickRegistry.createDir("/registry/products/infrastructure/sync/settings", dbProxy);
		QuickRegistry.setValue("/registry/products/infrastructure/sync/settings/proxy-template-postfix", "", dbProxy);
	}

}
