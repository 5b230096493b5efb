/*
 * Verifier entry, active in every setup mode, that checks free disk space in the installation
 * folder of the main server. It compares the free kilobytes reported by FilesHandler with the
 * product's minimum. When space is short it throws an error carrying the folder, server name, free
 * amount and required amount.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.actions.CheckFreeSpace;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.BasicCheckDiskSpace;
import com.sydalia.shared.util.files.FilesHandler;

/**
 * checks free space on main
 * 
 *
 */
public class EntryCheckFreeSpaceOnMain extends CollectionEntryVerifierNoResponse {


	public EntryCheckFreeSpaceOnMain(SetupProcess pProcess) throws PssInternalException {
		super(pProcess, null);
	}


	@Override
	protected void execute() throws PssInternalException {
		DbServer server = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		// The minimum is looked up by the product code, so every main server of this product is
		// held to the same threshold.
		long requiredKBytes = BasicCheckDiskSpace.getMinimumRequiredKBytes(RegisteredProductInfrastructure.PRODUCT_CODE.getCode());
		String serverFolder = server.getInstallationFolder();
		FilesHandler filesHandler = new FilesHandler(server);
		
		long kBytes = filesHandler.freeSpaceKilobytes(serverFolder);
		// The test is strict, so free space equal to the minimum fails. For example, with 500 KB
		// required, 500 KB free throws and 501 KB passes.
		if(requiredKBytes < kBytes ) {
			//ok
			return;
		}
		
		InfraException e = new InfraException(null, "not enough disk space on main");
		e.setErrorNumber(CheckFreeSpace.RESOURCE);
		e.setParameter("folder", serverFolder);
		e.setParameter("server", server.getName());
		e.setParameter("free", kBytes);
		e.setParameter("required", requiredKBytes);
		throw e;
	}


	@Override
	protected boolean runInMode(SetupMode pMode) throws PssInternalException {
		return true;
	}

}
