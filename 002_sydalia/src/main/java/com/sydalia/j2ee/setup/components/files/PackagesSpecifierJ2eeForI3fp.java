/*
 * Builds on the parent's "ba" file list and appends the product's "ini", "ui" and "i3fp" zips plus
 * two deployment packages, all common to every platform.
 */
package com.sydalia.j2ee.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierJ2eeForI3fp extends PackagesSpecifierJ2eeForBa {

	@Override
	public TransferredFiles getFilesForInstallationComponent(SetupProcess setupProcess, DbServer destinationServer) throws PssInternalException {
		// Starts from the parent's two "ba" entries, so this component receives those files too,
		// and any change to the parent list carries over here.
		TransferredFiles files = super.getFilesForInstallationComponent(setupProcess, destinationServer);
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "ini"));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "ui"));
		files.addFile(new TransferredFileZipForAll(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "i3fp"));

		TransferredFile deploymentPackage = new TransferredFileZipForAll(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "deployment_package");
		// The deployment package is transferred as a zip but left packed on the destination; the
		// SSL package below is handled the same way.
		deploymentPackage.setExtract(false);
		files.addFile(deploymentPackage);

		TransferredFile deploymentSslPackage = new TransferredFileZipForAll(destinationServer, RegisteredProductJ2ee.PRODUCT_CODE, "deployment_ssl_package");
		deploymentSslPackage.setExtract(false);
		files.addFile(deploymentSslPackage);
		
		return files;
	}

}
