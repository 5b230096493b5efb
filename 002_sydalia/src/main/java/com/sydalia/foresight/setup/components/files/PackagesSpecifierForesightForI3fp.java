/*
 * Extends the ForBa file list. It takes the ba archive from the parent and adds the i3fp and ini
 * archives, all under the Foresight product code.
 */
package com.sydalia.foresight.setup.components.files;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierForesightForI3fp extends PackagesSpecifierForesightForBa {

	@Override
	public TransferredFiles getFilesForInstallationComponent( SetupProcess process, DbServer server ) throws PssInternalException {
		// Starts from the parent's freshly built list, so the result holds ba, then i3fp, then
		// ini.
		TransferredFiles files = super.getFilesForInstallationComponent( process, server );
		
		files.addFile( new TransferredFileZipForAll( server, RegisteredProductForesight.PRODUCT_CODE, "i3fp" ) );
		files.addFile( new TransferredFileZipForAll( server, RegisteredProductForesight.PRODUCT_CODE, "ini" ) );
		
		return files;
	}
	
}
