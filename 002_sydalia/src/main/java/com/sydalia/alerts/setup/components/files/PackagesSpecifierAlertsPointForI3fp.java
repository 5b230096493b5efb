/*
 * Builds the i3fp file list by taking the "ba" and "point" archives from
 * PackagesSpecifierAlertsPointForBa and appending a third TransferredFileZipForAll archive tagged
 * "i3fp" under the alerts point product code.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierAlertsPointForI3fp extends PackagesSpecifierAlertsPointForBa
{
	public PackagesSpecifierAlertsPointForI3fp()
	{
	}

	@Override
	public TransferredFiles getFilesForInstallationComponent (SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// The parent creates a new TransferredFiles on every call, so appending to it here touches
		// no shared state.
		TransferredFiles transferredFiles = super.getFilesForInstallationComponent (setupProcess, server);
 		// zip file (installation files)
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "i3fp"));
		return transferredFiles;
	}
}
