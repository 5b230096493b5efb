/*
 * Lists the files transferred for the SAP BA component, which is only the ba zip archive for the
 * given server. PackagesSpecifierSapForI3fp builds on this list, so anything added here also
 * reaches i3fp installs.
 */
package com.sydalia.sap.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierSapForBa extends PackagesSpecifier {
	public TransferredFiles getFilesForInstallationComponent ( SetupProcess process, DbServer server ) throws PssInternalException {
		TransferredFiles files = new TransferredFiles ();

		// The list is built fresh on each call, so callers such as the i3fp subclass can append to
		// the returned list.
		files.addFile ( new TransferredFileZipForAll ( server, RegisteredProductSap.PRODUCT_CODE, "ba" ) );

		return files;
	} // getFilesForInstallationComponent ( SetupProcess, DbServer )

} // class PackagesSpecifierSapForBa
