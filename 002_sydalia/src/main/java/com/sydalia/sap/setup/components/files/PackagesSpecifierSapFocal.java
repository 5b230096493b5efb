/*
 * Lists the files transferred to a server when the SAP focal component is installed: the JRE
 * files, the SAP DDML file, and the SAP zip archives for resources, focal, BI and collector. Each
 * call builds a new TransferredFiles list from the given process and server.
 */
package com.sydalia.sap.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierSapFocal extends PackagesSpecifier {
	public TransferredFiles getFilesForInstallationComponent ( SetupProcess process, DbServer server ) throws PssInternalException {
		TransferredFiles files = new TransferredFiles ();

		files.addFiles ( new JreFiles ( process, server ) );
		files.addFile ( new TransferredFileDdml ( process, RegisteredProductSap.PRODUCT_CODE ) );
		// The resources and resources_bi archives are added as ZipForAll entries, while focal,
		// focal_bi and collector are added as ZipPerFlavor entries. Each is built for this server
		// and the SAP product code.
		files.addFile ( new TransferredFileZipForAll ( server, RegisteredProductSap.PRODUCT_CODE, "resources" ) );
		files.addFile ( new TransferredFileZipPerFlavor ( server, RegisteredProductSap.PRODUCT_CODE, "focal" ) );
		files.addFile ( new TransferredFileZipForAll ( server, RegisteredProductSap.PRODUCT_CODE, "resources_bi" ) );
		files.addFile ( new TransferredFileZipPerFlavor ( server, RegisteredProductSap.PRODUCT_CODE, "focal_bi" ) );
		// The collector archive is part of the focal component's list, so a focal server receives
		// the collector files as well.
		files.addFile ( new TransferredFileZipPerFlavor ( server, RegisteredProductSap.PRODUCT_CODE, "collector" ) );

		return files;
	} // getFilesForInstallationComponent ( SetupProcess, DbServer )

} // class PackagesSpecifierSapFocal
