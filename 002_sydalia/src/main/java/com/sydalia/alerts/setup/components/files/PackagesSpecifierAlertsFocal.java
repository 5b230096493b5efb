/*
 * Builds the list of files sent to a server for the alerts focal component, all keyed by the
 * alerts focal product code: the JRE files, two zip archives tagged "focal" (one built with
 * TransferredFileZipForAll, one with TransferredFileZipPerFlavor), and a ddml file built from the
 * setup process.
 */
package com.sydalia.alerts.setup.components.files;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierAlertsFocal extends PackagesSpecifier
{
	public PackagesSpecifierAlertsFocal()
	{
	}

	public TransferredFiles getFilesForInstallationComponent (SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// Each call starts a new collection, so calls share no state. Items are added in the order
		// JRE, the two zips, then ddml.
		TransferredFiles transferredFiles = new TransferredFiles();
		
		// JRE
		transferredFiles.addFiles(new JreFiles (setupProcess, server));
		
 		// zip file (product files)
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductAlertsFocal.PRODUCT_CODE, "focal"));
		transferredFiles.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductAlertsFocal.PRODUCT_CODE, "focal"));

 		// ddml
		transferredFiles.addFile(new TransferredFileDdml (setupProcess, RegisteredProductAlertsFocal.PRODUCT_CODE));
		
		return transferredFiles;
	}
}
