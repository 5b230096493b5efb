/*
 * Extends the "ba" set with three archives common to all platforms, so any change to
 * PackagesSpecifierWebForBa also changes what this specifier sends.
 */
package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * The "ba" packages of the web product plus its i3fp archives.
 */
public class PackagesSpecifierWebForI3fp extends PackagesSpecifierWebForBa {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer destinationServer) throws PssInternalException {
		// The set comes from the superclass, and the three archives are appended after the two
		// "ba" ones.
		TransferredFiles files = super.getFilesForInstallationComponent(setupProcess, destinationServer);
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "i3fp"));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "ini"));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "ui"));
		return files;
	}
}
