/*
 * Lists the storage product's packages for a focal installation component as two for-all zips,
 * "resources" and "fp". Neither zip varies by flavor or platform.
 */
package com.sydalia.storage.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

public class PackagesSpecifierStorageForFocal extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,DbServer dbServer) throws PssInternalException
	{
		// A new list is built on each call and returned as is, holding exactly the two zips added
		// below.
		TransferredFiles transferredFiles=new TransferredFiles();
		
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer,RegisteredProductStorage.PRODUCT_CODE,"resources"));
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer,RegisteredProductStorage.PRODUCT_CODE,"fp"));
		
		return transferredFiles;
	}
}
