/*
 * Builds the list of packages that the collector installation component needs on a given server.
 * Three archives are queued under the SQL Server product code. The first is a "resources" archive
 * shared by all platforms, followed by "shared" and "collector" archives chosen per platform of
 * the target server. Each call returns a new TransferredFiles, so a caller can append to it
 * without affecting other calls.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerPlatform;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PackagesSpecifierSqlServerCollector extends PackagesSpecifier {

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {
	TransferredFiles files = new TransferredFiles();
	files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "resources"));
	files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductSqlServer.PRODUCT_CODE, "shared"));
	files.addFile(new TransferredFileZipPerPlatform(server, RegisteredProductSqlServer.PRODUCT_CODE, "collector"));
	return files;
    }
}
