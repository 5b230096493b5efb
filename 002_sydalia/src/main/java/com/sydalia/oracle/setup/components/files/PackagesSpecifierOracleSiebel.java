/*
 * Lists the files to transfer for the siebel component. The files are the product code's siebel
 * package as three zips: one for all targets, one per flavor and one per platform. Each entry is
 * built from the database server alone.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierOracleSiebel  extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(final SetupProcess setupProcess, final DbServer dbServer) throws PssInternalException {
		TransferredFiles ret = new TransferredFiles();

		// The three entries share the name siebel and differ only in their TransferredFileZip
		// class.
		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "siebel"));
		ret.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductOracle.PRODUCT_CODE, "siebel"));
		ret.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductOracle.PRODUCT_CODE, "siebel"));

		return ret;
	}
}
