/*
 * Extends the "ba" package list with two more archives for all platforms, "i3fp" and then "ini".
 * The parent runs first, so a Windows server gets four entries and any other server gets three.
 */
package com.sydalia.sqlserver.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PackagesSpecifierSqlServerForI3fp extends PackagesSpecifierSqlServerForBa {

    @Override
    public TransferredFiles getFilesForInstallationComponent(SetupProcess process, DbServer server) throws PssInternalException {
	// Starts from the parent's new list, so the parent's Windows flavor check still decides the
	// first entries before the two archives below are appended.
	TransferredFiles files = super.getFilesForInstallationComponent(process, server);
	files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "i3fp"));
	files.addFile(new TransferredFileZipForAll(server, RegisteredProductSqlServer.PRODUCT_CODE, "ini"));
	return files;
    }
}
