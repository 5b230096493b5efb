/*
 * Builds the package list for installing the Pw focal component on one database server. The list
 * starts with the JRE files for that server and setup process. It then adds the product's shared
 * "pwfp" and "resources" archives, plus a "pwfp" archive chosen per flavor. Each call returns a
 * new TransferredFiles, so callers can extend it without affecting other calls.
 */
package com.sydalia.pw.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierPwFocal extends PackagesSpecifier
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();
		
		// The JRE files are added as a group before the product archives.
		transferredFiles.addFiles(new JreFiles(setupProcess, dbServer));
		
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductPw.PRODUCT_CODE, "pwfp"));
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductPw.PRODUCT_CODE, "resources"));
		// The same "pwfp" name is used a second time here, but as a per-flavor archive rather than
		// one shared by all flavors.
		transferredFiles.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductPw.PRODUCT_CODE, "pwfp"));

		return transferredFiles;
	}
}
