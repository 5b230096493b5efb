/*
 * Extends the ba package list with two all-target zips, i3fp and ini. A component using this
 * specifier receives the two ba zips first and these two after them.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierOracleForI3fp extends PackagesSpecifierOracleForBa {

	@Override
	public TransferredFiles getFilesForInstallationComponent(final SetupProcess setupProcess, final DbServer dbServer) throws PssInternalException {
		// The call to super comes first, and this method appends to the list that super returns.
		TransferredFiles ret = super.getFilesForInstallationComponent(setupProcess, dbServer);

		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "i3fp"));
		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "ini"));

		return ret;
	}
}
