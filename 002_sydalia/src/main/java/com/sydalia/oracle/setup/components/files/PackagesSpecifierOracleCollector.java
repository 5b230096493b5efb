/*
 * Builds the list of zip packages to transfer for the collector installation component on a given
 * database server. Each entry is a zip for the Oracle product code, taken for all targets, per
 * flavor or per platform. The same package name can appear at more than one granularity, and
 * collector appears at all three. A new list is built on each call, and entries keep the order in
 * which they are added.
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

public class PackagesSpecifierOracleCollector extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(final SetupProcess setupProcess, final DbServer dbServer) throws PssInternalException {
		TransferredFiles ret = new TransferredFiles();

		// The zip class chosen sets the granularity of each entry, and the string sets the package
		// name.
		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "resources"));
		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "collector"));
		// Here collector is requested per flavor, adding to the all-target zip above and the
		// per-platform zip below.
		ret.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductOracle.PRODUCT_CODE, "collector"));
		ret.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductOracle.PRODUCT_CODE, "collector"));
		ret.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductOracle.PRODUCT_CODE, "nls"));
		ret.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductOracle.PRODUCT_CODE, "i4o"));

		return ret;
	}
}
