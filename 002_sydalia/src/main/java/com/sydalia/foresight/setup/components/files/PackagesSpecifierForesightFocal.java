/*
 * Lists the files copied to a server when the Foresight focal point is installed. The list holds
 * the JRE files, the shared resources and focal archives, a focal archive for the server's flavor,
 * and the DDML file for the product code. Each call builds a new TransferredFiles.
 */
package com.sydalia.foresight.setup.components.files;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierForesightFocal extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent( SetupProcess process, DbServer server ) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		
		files.addFiles( new JreFiles( process, server ) );
		files.addFile( new TransferredFileZipForAll( server, RegisteredProductForesight.PRODUCT_CODE, "resources" ) );
		files.addFile( new TransferredFileZipForAll( server, RegisteredProductForesight.PRODUCT_CODE, "focal" ) );
		// The focal name appears twice, once as a ZipForAll and once as a ZipPerFlavor, both under
		// the same FS product code.
		files.addFile( new TransferredFileZipPerFlavor( server, RegisteredProductForesight.PRODUCT_CODE, "focal" ) );
		files.addFile( new TransferredFileDdml( process, RegisteredProductForesight.PRODUCT_CODE ) );
		
		return files;
	}
	
}
