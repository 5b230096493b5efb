/*
 * Lists the files sent to a server for the alerts point component: the JRE files, then a single
 * per-flavor zip tagged "point" under the alerts point product code. Each call returns a newly
 * built TransferredFiles.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierAlertsPoint extends PackagesSpecifier
{
	public PackagesSpecifierAlertsPoint()
	{
	}

	public TransferredFiles getFilesForInstallationComponent (SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		TransferredFiles transferredFiles = new TransferredFiles();

		// JRE
		transferredFiles.addFiles(new JreFiles (setupProcess, server));

		// zip file
		transferredFiles.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductAlertsPoint.PRODUCT_CODE, "point"));

		return transferredFiles;
	}
}
