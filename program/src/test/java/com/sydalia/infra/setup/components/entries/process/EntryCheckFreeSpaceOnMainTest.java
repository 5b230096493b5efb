package com.sydalia.infra.setup.components.entries.process;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The free-space check that every setup process's batch collection runs: the main server's
 * installation folder is measured through the listener entry in-file-space and compared with the
 * registry's minimum for the platform.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class EntryCheckFreeSpaceOnMainTest {

	@Test
	void theMainServerHasTheSpaceThatTheProductNeeds() throws Exception {
		// Any registered setup process will do, since every batch collection runs this check;
		// apptier-JE is one of them.
		SetupProcess process = RegisteredProducts.getInstance().getSetupHandlers().getSetupProcess("apptier-JE", true);
		// The process is initialised with empty parameters before the entry runs against it.
		process.init(new Parameters(), null);
		// The check passes if execute returns without throwing.
		new EntryCheckFreeSpaceOnMain(process).execute();

		DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		FilesHandler files = new FilesHandler(main);
		assertTrue(files.freeSpaceKilobytes(main.getInstallationFolder()) > 0);
		// A missing folder raises an error instead of reporting zero free space.
		assertThrows(PssInternalException.class, () -> files.freeSpaceKilobytes("no/such/folder"));
	}
}
