package com.sydalia.pw.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Package list for the Pw "i3fp" component. It reuses the parent's "ba" archives for all servers
 * and per flavor, then adds the product's shared "i3fp" and "ini" archives. The sub-parameter
 * overload for JRE, server CLI and the DLL packages is inherited unchanged.
 */
public class PackagesSpecifierPwForI3fp extends PackagesSpecifierPwForBa
{
	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// The list returned by the parent is extended in place, so the parent's two "ba" archives
		// stay first.
		TransferredFiles transferredFiles = super.getFilesForInstallationComponent(setupProcess, dbServer);

		transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductPw.PRODUCT_CODE, "i3fp"));
		transferredFiles.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductPw.PRODUCT_CODE, "ini"));

		return transferredFiles;
	}
}
