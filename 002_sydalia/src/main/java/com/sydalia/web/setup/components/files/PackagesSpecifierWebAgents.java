package com.sydalia.web.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Packages sent to a web collector server for the web agents: the JRE, the shared resources and
 * the agents built for the destination platform.
 */
public class PackagesSpecifierWebAgents extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer destinationServer) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		// The JRE files, then the shared resources archive, then the agents archive built for the
		// destination's platform.
		files.addFiles(new JreFiles(setupProcess, destinationServer));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "resources"));
		// This is a per-platform archive, so the destination server decides which build is sent.
		// The resources archive is the same everywhere.
		files.addFile(new TransferredFileZipPerPlatform(destinationServer, RegisteredProductWeb.PRODUCT_CODE, "agents"));
		return files;
	}
}
