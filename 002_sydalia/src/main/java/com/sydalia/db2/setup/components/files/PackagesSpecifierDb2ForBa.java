/*
 * Lists the DB2 ba archives for a server in three variants: common to all targets, per flavor and
 * per platform, all under the DB2 product code.
 */
package com.sydalia.db2.setup.components.files;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierDb2ForBa extends PackagesSpecifier
{

	public TransferredFiles getFilesForInstallationComponent(SetupProcess process,
			DbServer server) throws PssInternalException
	{
		// A new collection is built on each call, so PackagesSpecifierDb2ForI3fp can append to the
		// returned object without affecting other calls.
		TransferredFiles files = new TransferredFiles();
		
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "ba"));
		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "ba"));
		files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductDb2.PRODUCT_CODE, "ba"));
		
		return files;
	}
}
