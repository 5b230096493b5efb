/*
 * Returns a new set holding two "ba" archives of the web product. PackagesSpecifierWebForI3fp
 * extends this class and builds on its set.
 */
package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Packages of the web product for the "ba" component: one archive common to all platforms and one
 * chosen per destination platform.
 */
public class PackagesSpecifierWebForBa extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer destinationServer) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "ba"));
		// The name and product code match the line above. The two archive types differ, one for
		// all platforms and one per platform, so both are sent.
		files.addFile(new TransferredFileZipPerPlatform(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "ba"));
		return files;
	}
}
