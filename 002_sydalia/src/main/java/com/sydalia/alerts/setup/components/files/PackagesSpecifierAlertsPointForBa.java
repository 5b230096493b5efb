/*
 * Supplies files under the alerts point product code: two TransferredFileZipForAll archives tagged
 * "ba" and "point", with no JRE files. PackagesSpecifierAlertsPointForI3fp extends this class and
 * starts from this method's result, so any change to this list also changes the i3fp list.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/** configuration files required by the BA servers */
public class PackagesSpecifierAlertsPointForBa extends PackagesSpecifier
{
	public PackagesSpecifierAlertsPointForBa()
	{
	}

	/**
	 * setupProcess is unused. The result depends only on server and the fixed tags.
	 */
	public TransferredFiles getFilesForInstallationComponent (SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();
 		// zip file (installation files)
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "ba"));
 		// zip file (installation files)
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "point"));
		return transferredFiles;
	}
}
