/*
 * Lists the files to transfer to a destination server when installing the collector component: the
 * Java runtime files built from the setup process, plus the product's "resources" zip that is
 * common to all platforms. A new TransferredFiles is built on each call, so callers can add to it
 * without touching later results.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierJ2eeCollector extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer destinationServer) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		files.addFiles(new JreFiles(setupProcess, destinationServer));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "resources"));

		return files;
	}

}
