/*
 * Lists the files to transfer for the "ba" component: the product's "ba" zip common to all
 * platforms and the "ba" zip built for the destination server's platform. A new set is created on
 * each call, and PackagesSpecifierJ2eeForI3fp starts from it and appends its own entries.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierJ2eeForBa extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer destinationServer) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "ba"));
		files.addFile(new TransferredFileZipPerPlatform(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "ba"));
		return files;
	}

}
