/*
 * Builds the name of a self-extracting transferred file. It appends the server's OS type package
 * name to the name the base class set, and adds .exe when that OS type equals a Windows OS type.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Self extracting transferred files, named per OS type
 * Windows files get an .exe extension
 *
 */
public class TransferredFileSelfExtract extends TransferredFile {

	public TransferredFileSelfExtract(DbServer server, ProductCode productCode, String version) throws PssInternalException {
		super( server, productCode, version );
		
		String fileName = getFileName() + "_" + getServer().getOsType().getPackageName();
		
		// This relies on OsType equality, since it compares against a fresh OsTypeWindows
		// instance. For example, base name N with package name P gives N_P.exe on Windows and N_P
		// elsewhere.
		if (getServer().getOsType().equals(new OsTypeWindows())) {
			fileName += ".exe";
		}
		
		setFileName( fileName );
	}

}
