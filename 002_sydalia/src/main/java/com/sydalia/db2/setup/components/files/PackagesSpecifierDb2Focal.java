/*
 * Lists the files sent to a server when installing the DB2 focal component. Each call builds a new
 * TransferredFiles that starts with the JRE files for the process and server, then adds resources
 * and fp archives common to all targets, fp and shared archives per flavor, and a DDML file for
 * the DB2 product code.
 */
package com.sydalia.db2.setup.components.files;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.files.core.transferred.TransferredFileZipPerFlavor;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.TransferredFileDdml;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierDb2Focal extends PackagesSpecifier
{
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process,
			DbServer server) throws PssInternalException
	{
		TransferredFiles files = new TransferredFiles();
		
		files.addFiles(new JreFiles(process, server));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "resources"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "fp"));
		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "fp"));
		files.addFile(new TransferredFileZipPerFlavor(server, RegisteredProductDb2.PRODUCT_CODE, "shared"));
		// Built from the process and product code; this is the only entry here that is not given
		// the server.
		files.addFile(new TransferredFileDdml(process, RegisteredProductDb2.PRODUCT_CODE));
		
		return files;
	}

}
