/*
 * Lists the files for the SAP i3fp component by taking the BA list and adding the i3fp and ini zip
 * archives.
 */
package com.sydalia.sap.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierSapForI3fp extends PackagesSpecifierSapForBa {
	public TransferredFiles getFilesForInstallationComponent ( SetupProcess process, DbServer server ) throws PssInternalException {
		
		// Starts from the parent's newly built list, so the result holds ba first, then i3fp, then
		// ini. Without this call the ba archive would be lost.
		TransferredFiles files = super.getFilesForInstallationComponent ( process, server );

		files.addFile ( new TransferredFileZipForAll ( server, RegisteredProductSap.PRODUCT_CODE, "i3fp" ) );
		files.addFile ( new TransferredFileZipForAll ( server, RegisteredProductSap.PRODUCT_CODE, "ini" ) );

		return files;
	} // getFilesForInstallationComponent ( SetupProcess, DbServer )

} // class PackagesSpecifierSapForI3fp
