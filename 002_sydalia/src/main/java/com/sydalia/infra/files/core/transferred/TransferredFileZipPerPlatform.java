/*
 * Names a transferred zip per OS type by suffixing the name set by the base class with the
 * server's OS type package name.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * transferred file per OS type
 *
 */
public class TransferredFileZipPerPlatform extends TransferredFile {

	public TransferredFileZipPerPlatform(DbServer server, ProductCode productCode, String version ) throws PssInternalException {
		super( server, productCode, version );
		
		// Uses the OS type rather than the flavor. For example, base name N with type package T
		// gives N_T.zip.
		String fileName = super.getFileName() + "_" + getServer().getOsType().getPackageName() + ".zip";
		setFileName( fileName );
	}
	
}
