/*
 * Builds a new set for each call and adds four kinds of file in order: JRE files, the DDML file,
 * then the "resources" and "focal" archives that are common to all platforms.
 */
package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Files sent to the web focal server: the JRE, the DDML file and the focal archives.
 */
public class PackagesSpecifierWebFocal extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer destinationServer) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		// The JRE files go in as a group through addFiles, chosen for the destination server.
		files.addFiles(new JreFiles(setupProcess, destinationServer));
		// The DDML file is built from the setup process and the product code rather than from the
		// destination server.
		files.addFile(new TransferredFileDdml(setupProcess, RegisteredProductWeb.PRODUCT_CODE));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "resources"));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "focal"));
		return files;
	}
}
