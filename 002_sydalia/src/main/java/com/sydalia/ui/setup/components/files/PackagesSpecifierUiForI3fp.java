/*
 * Lists the archive files to transfer to a server when this product's packages are installed as
 * part of the infrastructure focal installation. Each entry is a TransferredFileZipForAll built
 * from three things: the target server, the shared RegisteredProductUi.PRODUCT_CODE and a package
 * name. All entries go into one TransferredFiles collection that is returned.
 */
package com.sydalia.ui.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.ui.setup.components.RegisteredProductUi;

public class PackagesSpecifierUiForI3fp extends PackagesSpecifier 
{
	public PackagesSpecifierUiForI3fp()
	{
		super();
	}

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer server) throws PssInternalException 
	{
		// Creates a new collection on each call, so each server gets its own list. The
		// setupProcess argument is not read here.
		TransferredFiles transferredFiles = new TransferredFiles();
		// All twenty-one entries pass RegisteredProductUi.PRODUCT_CODE, so changing that constant
		// changes the product code used for every package in this list.
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "admin"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "shared"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "sqlserver"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "tomcat_deploy"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "java_deploy"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "alerts"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "db2"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "dotnet"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "foresight"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "insight"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "j2ee"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "oracle"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "sap"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "sybase"));
		// "tpm" and "tpmstart" are package names added under this product's code. They do not use
		// ProductCodeTpm.
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "tpm"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "tpmstart"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "web"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "nuf"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "asd_deploy_webapps"));
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "asd_deploy_liferay"));
		// To add or drop a package, add or delete one line. The collection holds entries in the
		// order of these calls, with "help" last.
		transferredFiles.addFile(new TransferredFileZipForAll(server, RegisteredProductUi.PRODUCT_CODE, "help"));
		return transferredFiles;
	}

}
