/*
 * Chooses the "ba" packages for a server under the SQL Server product code. The archive for all
 * platforms is always added. The per-flavor "ba" archive follows only when the server's OS flavor
 * equals a Windows flavor, so any other server gets a single entry.
 * PackagesSpecifierSqlServerForI3fp starts from this list.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PackagesSpecifierSqlServerForBa extends PackagesSpecifier {

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {
	TransferredFiles files = new TransferredFiles();
	files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "ba"));
	// The flavor is compared with equals against a newly built OsFlavorWindows, so the match
	// depends on that class's equals and not on object identity.
	if (server.getOsFlavor().equals(new OsFlavorWindows())) {
	    files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSqlServer.PRODUCT_CODE, "ba"));
	}
	return files;
    }
}
