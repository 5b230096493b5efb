/*
 * Builds the file list for the ForBa package set: one ba archive under the Foresight product code,
 * in a new TransferredFiles on each call.
 */
package com.sydalia.foresight.setup.components.files;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierForesightForBa extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent( SetupProcess process, DbServer server ) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		
		// PackagesSpecifierForesightForI3fp starts from the list returned here, so anything added
		// here also goes into its list.
		files.addFile( new TransferredFileZipForAll( server, RegisteredProductForesight.PRODUCT_CODE, "ba" ) );
		
		return files;
	}
	
}
