/*
 * Lists the files to transfer for the focal installation component. The list starts with the JRE
 * files and a TransferredFileDdml for the product code. Zips of the product's resources, fp, nls,
 * tuner and i4o packages follow, each at the all-target, per-flavor or per-platform granularity.
 * Both JreFiles and TransferredFileDdml are built from the setup process, while the zips need only
 * the database server.
 */
package com.sydalia.oracle.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierOracleFocal extends PackagesSpecifier {

	@Override
	public TransferredFiles getFilesForInstallationComponent(final SetupProcess setupProcess, final DbServer dbServer) throws PssInternalException {
		TransferredFiles ret = new TransferredFiles();

		// addFiles merges the whole JreFiles set into the list, while every other entry here is
		// added on its own with addFile.
		ret.addFiles(new JreFiles(setupProcess, dbServer));
		ret.addFile(new TransferredFileDdml(setupProcess, RegisteredProductOracle.PRODUCT_CODE));
		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "resources"));
		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "fp"));
		ret.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductOracle.PRODUCT_CODE, "fp"));
		ret.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductOracle.PRODUCT_CODE, "nls"));
		// tuner is requested at all three granularities, while fp is requested only for all
		// targets and per flavor.
		ret.addFile(new TransferredFileZipForAll(dbServer, RegisteredProductOracle.PRODUCT_CODE, "tuner"));
		ret.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductOracle.PRODUCT_CODE, "tuner"));
		ret.addFile(new TransferredFileZipPerPlatform(dbServer, RegisteredProductOracle.PRODUCT_CODE, "tuner"));
		ret.addFile(new TransferredFileZipPerFlavor(dbServer, RegisteredProductOracle.PRODUCT_CODE, "i4o"));

		return ret;
	}
}
