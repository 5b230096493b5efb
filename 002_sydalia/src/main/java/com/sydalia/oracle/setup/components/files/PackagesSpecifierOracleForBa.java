/*
 * Supplies the ba package for an installation component as two zips of the product code, one for
 * all targets and one per flavor. PackagesSpecifierOracleForI3fp extends this class and appends
 * its own entries to the list this method returns.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierOracleForBa extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(final SetupProcess setupProcess, final DbServer dbServer) throws PssInternalException {
		// Each call builds a new list, so a subclass can append to the list it gets back without
		// changing the result of any other call.
		TransferredFiles ret = new TransferredFiles();

		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "ba"));
		ret.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductOracle.PRODUCT_CODE, "ba"));

		return ret;
	}
}
