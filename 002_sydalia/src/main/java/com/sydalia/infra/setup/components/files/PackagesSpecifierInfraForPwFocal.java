/*
 * Returns a new set holding one zip-for-all package named "pwfp" for the given server. The setup
 * process argument is not read, and the extract flag is left at whatever TransferredFileZipForAll
 * sets by default.
 */
package com.sydalia.infra.setup.components.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.transferred.TransferredFileZipForAll;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class PackagesSpecifierInfraForPwFocal extends PackagesSpecifier
{
	public TransferredFiles getFilesForInstallationComponent(SetupProcess p_setupProcess, DbServer serverForInstallation)
			throws PssInternalException
	{
		TransferredFiles ret = new TransferredFiles();
		ret.addFile(new TransferredFileZipForAll(serverForInstallation, RegisteredProductInfrastructure.PRODUCT_CODE,
				"pwfp"));
		return ret;
	}
}
