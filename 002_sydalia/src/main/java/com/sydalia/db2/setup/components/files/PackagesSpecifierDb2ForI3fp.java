/*
 * Extends the ba package list with two more archives common to all targets, i3fp and ini, so an
 * i3fp installation receives every ba archive plus these.
 */
package com.sydalia.db2.setup.components.files;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierDb2ForI3fp extends PackagesSpecifierDb2ForBa
{
	public TransferredFiles getFilesForInstallationComponent(SetupProcess process,
			DbServer server) throws PssInternalException
	{
		// The three ba archives come first; the i3fp and ini entries are appended after them.
		TransferredFiles files = super.getFilesForInstallationComponent(process, server);
		
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "i3fp"));
		files.addFile(new TransferredFileZipForAll(server, RegisteredProductDb2.PRODUCT_CODE, "ini"));
		
		return files;
	}
}
