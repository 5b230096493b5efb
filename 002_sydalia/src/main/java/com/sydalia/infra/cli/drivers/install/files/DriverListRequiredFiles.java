/*
 * Builds an XML list of the files that a server needs for one product installation, and writes it
 * to the output file. Subclasses supply the server, product and installation, then call
 * produceList. produceList gets the file set from getFilesForServer, which runs a
 * ComponentInstallation against a SetupProcessDummy carrying the server's proxy id and the
 * packages-as-zip flag. Each file name is then resolved through DistributionSource for the
 * server's proxy, and its partial staging files follow it. Every path is normalized by addFile and
 * added as a file element under a single files root.
 */
package com.sydalia.infra.cli.drivers.install.files;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.ServerCliFiles;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

/**
 * A driver which produces a list of the files required by a server.
 */
public abstract class DriverListRequiredFiles extends DriverRunThroughMainLocally {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("output-file");
	}

	protected void produceList(DbServer dbServer, ProductCode productCode,
			InstallationCode installationCode) throws PssInternalException {
		// subCode stays null except for the infrastructure product with the BA installation, where
		// it selects the server CLI file set passed on to getTransferredFiles.
		String subCode = null;
		if (productCode.equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
			if (installationCode
					.equals(RegisteredProductInfrastructure.INSTALLATION_BA)) {
				subCode = ServerCliFiles.SERVER_CLI;
			}
		}
		// The list always asks for packages unzipped (packagesAsZip false).
		TransferredFiles files = getFilesForServer(dbServer, productCode,
				installationCode, subCode, false);
		DistributionSource distributionSource = DistributionSource
				.getInstance();

		Element root = new Element("files");
		for (TransferredFile transferredFile : files.getAll()) {
			File file = distributionSource.getFile(dbServer.getProxy(),
					transferredFile.getFileName(), null, false);
			String filePath;
			// When DistributionSource returns no file, the path is the installer folder string
			// directly followed by the file name: folder "inst/" and name "a.jar" give
			// "inst/a.jar".
			if (file==null) {
				// not found: fall back to the installer folder
				filePath=new StringBuffer()
								.append(distributionSource.getFolderInstaller())
								.append(transferredFile.getFileName())
							.toString();
			}else {
				filePath=file.getPath();
			}
			addFile(root, filePath);
			
			// Partial staging paths come right after their own file, so the output order follows
			// files.getAll().
			for (File partial : distributionSource.getPartialStaging(dbServer.getProxy(), transferredFile.getFileName())) {
				addFile(root, partial.getPath());
				
			}
		}
		// The document is printed only once, after every file has been added.
		new XmlPrinter(root).print(getOutputFile("files"));

	}

	private void addFile(Element root, String path) throws PssInternalException {
		// Each path, whether found or built by the fallback, is passed through
		// EnhancedFile.getStandardName before it is stored.
		path = new EnhancedFile(path).getStandardName(false, false);
		root.addContent(new Element("file").setText(path));
	}

	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_INSTALL;
	}

	/**
	 * Public and static so other code can compute the same file set; the dbServer needs no stored
	 * state beyond its proxy and the fields ComponentInstallation reads.
	 */
	public static TransferredFiles getFilesForServer(DbServer dbServer,
			ProductCode productCode, InstallationCode installationCode,
			String subCode, boolean packagesAsZip) throws PssInternalException {
		RegisteredProducts products = RegisteredProducts.getInstance();
		ComponentInstallationType type = products.getTypes().getType(
				productCode, installationCode, true);
		DbProxy dbProxy = dbServer.getProxy();
		SetupProcessDummy process = new SetupProcessDummy(null);
		// Both parameters are set before getTransferredFiles runs, because that call reads them
		// from the process.
		process.getParameters().setParameter("detected-proxy-id",
				dbProxy.getId());
		process.getParameters().setParameter("packages-as-zip", packagesAsZip);
		TransferredFiles files = new ComponentInstallation(type, dbServer)
				.getTransferredFiles(process, subCode);
		return files;
	}
}
