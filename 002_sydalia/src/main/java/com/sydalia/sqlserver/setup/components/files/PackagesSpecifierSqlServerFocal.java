/*
 * Lists the packages the focal component needs on a server, all under the SQL Server product code.
 * A new TransferredFiles collects them in this order: the JRE files for the process and server, a
 * DDML file built from the process, a "resources" archive for all platforms, an "fp" archive per
 * OS flavor, a "shared" archive per platform, and a "smartune" archive for all platforms.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PackagesSpecifierSqlServerFocal extends PackagesSpecifier {

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {
	TransferredFiles files = new TransferredFiles();
	// addFiles takes the whole group that JreFiles builds for this process and server, whereas
	// each addFile call below adds a single entry.
	files.addFiles(new JreFiles(process, server));
	files.addFile(new TransferredFileDdml(process, RegisteredProductSqlServer.PRODUCT_CODE));
	files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "resources"));
	files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSqlServer.PRODUCT_CODE, "fp"));
	files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductSqlServer.PRODUCT_CODE, "shared"));
	files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "smartune"));
	return files;
    }
}
