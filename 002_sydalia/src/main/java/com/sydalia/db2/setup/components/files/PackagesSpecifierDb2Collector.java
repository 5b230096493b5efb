/*
 * Lists the package archives sent to a server when installing the DB2 collector component. Each
 * call builds a new TransferredFiles holding five archive entries under the DB2 product code, each
 * tied to the given server: resources and collector as archives common to all targets, collector
 * per platform, and collector and shared per flavor.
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

public class PackagesSpecifierDb2Collector extends PackagesSpecifier
{
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process,
			DbServer server) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		
		// Entries are added in this order, common archives first, then platform and flavor
		// variants.
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "resources"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "collector"));
		files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductDb2.PRODUCT_CODE, "collector"));
		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "collector"));
		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "shared"));
		
		return files;
	}

}
