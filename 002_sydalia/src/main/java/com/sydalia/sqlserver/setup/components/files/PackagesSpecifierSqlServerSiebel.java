/*
 * Returns the packages for the Siebel component on a server in a new TransferredFiles on each
 * call. The list holds one "siebel" archive, chosen by the server's OS flavor, under the SQL
 * Server product code.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PackagesSpecifierSqlServerSiebel extends PackagesSpecifier {

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {
	TransferredFiles files = new TransferredFiles();
	// This is the only entry; unlike the other SQL Server specifiers, no archive shared by all
	// platforms is added.
	files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductSqlServer.PRODUCT_CODE, "siebel"));
	return files;
    }
}
