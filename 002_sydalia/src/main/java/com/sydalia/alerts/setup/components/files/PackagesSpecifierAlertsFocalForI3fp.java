/*
 * Supplies the files for the alerts focal i3fp component: two TransferredFileZipForAll archives
 * under the alerts focal product code, tagged "ini" and "ui". Unlike PackagesSpecifierAlertsFocal,
 * it adds no JRE files, no per-flavor zip and no ddml file.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierAlertsFocalForI3fp extends PackagesSpecifier
{
	public PackagesSpecifierAlertsFocalForI3fp()
	{
	}

	public TransferredFiles getFilesForInstallationComponent (SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// setupProcess is not used here. Only the server and the two fixed tags decide which
		// archives are listed.
		TransferredFiles transferredFiles = new TransferredFiles();
 		// zip file (installation files)
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsFocal.PRODUCT_CODE, "ini"));
		// zip file (installation files)
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsFocal.PRODUCT_CODE, "ui"));
		return transferredFiles;
	}
}
