/*
 * Builds the package list for the storage mapping component from the target database server. It
 * holds a for-all and a per-flavor "collector" zip, a per-platform collector zip for five listed
 * OS types only, and a for-all "resources" zip.
 */
package com.sydalia.storage.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

public class PackagesSpecifierStorageMapping extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess,DbServer dbServer) throws PssInternalException
	{
		TransferredFiles transferredFiles=new TransferredFiles();
		
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer,RegisteredProductStorage.PRODUCT_CODE,"collector"));
		transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer,RegisteredProductStorage.PRODUCT_CODE,"collector"));
		
		// The per-platform collector zip is added only when the server's OS type equals LINUX,
		// AIX, HP, SUNOS or SUNOS_X86. A server with any other OS type gets three zips instead of
		// four.
		if (
				dbServer.getOsType().equals(FactoryOsType.LINUX) ||
				dbServer.getOsType().equals(FactoryOsType.AIX) ||
				dbServer.getOsType().equals(FactoryOsType.HP) ||
				dbServer.getOsType().equals(FactoryOsType.SUNOS) ||
				dbServer.getOsType().equals(FactoryOsType.SUNOS_X86)
			)
			transferredFiles.addFile(new TransferredFileZipPerPlatform(dbServer,RegisteredProductStorage.PRODUCT_CODE,"collector"));
			
		// "resources" is added on both paths, after the optional platform zip.
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer,RegisteredProductStorage.PRODUCT_CODE,"resources"));
		
		return transferredFiles;
	}
}
