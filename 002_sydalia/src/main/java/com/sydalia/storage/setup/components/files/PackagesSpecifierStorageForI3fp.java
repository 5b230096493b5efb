/*
 * Extends the "ba" package list with the for-all zips "i3fp" and "ini". The result is the ba
 * for-all zip, the ba per-flavor zip and these two, four files in all.
 */
package com.sydalia.storage.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

public class PackagesSpecifierStorageForI3fp extends PackagesSpecifierStorageForBa
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,DbServer dbServer) throws PssInternalException
	{
		// super builds a new list on each call, so adding to it here changes only the object
		// returned by this call.
		TransferredFiles transferredFiles=super.getFilesForInstallationComponent(setupProcess,dbServer);
		
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer,RegisteredProductStorage.PRODUCT_CODE,"i3fp"));
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer,RegisteredProductStorage.PRODUCT_CODE,"ini"));
		
		return transferredFiles;
	}
}
