/*
 * Lists the storage product's "ba" packages for an installation component: one for-all zip and one
 * per-flavor zip, both built against the given database server. PackagesSpecifierStorageForI3fp
 * calls this method first and extends its list.
 */
package com.sydalia.storage.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

public class PackagesSpecifierStorageForBa extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,DbServer dbServer) throws PssInternalException
	{
		// A new TransferredFiles is made on each call, so a subclass can append to the returned
		// object without touching the result of any other call.
		TransferredFiles transferredFiles=new TransferredFiles();
		
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer,RegisteredProductStorage.PRODUCT_CODE,"ba"));
		transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer,RegisteredProductStorage.PRODUCT_CODE,"ba"));
		
		return transferredFiles;
	}
}
