package com.sydalia.web.setup.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.ProductsSetupHandlers;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameValidate;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.entries.EntryStorageGetServers;
import com.sydalia.web.setup.components.entries.apptier.EntryWebPortsValidate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The setup framework's own calls on the product setup handlers of the platform's products: each
 * process is made by its name, and its collection entries are built as ParametersCollection
 * builds them, reading the proxies and instances from the installed root's database.
 */
class ProductSetupProcessesTest {

	private static ProductsSetupHandlers handlers;

	@BeforeAll
	static void onTheFocalPoint() throws Exception {
		InstalledRoot.use();
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		handlers = RegisteredProducts.getInstance().getSetupHandlers();
	}

	@AfterAll
	static void leaveTheFocalPoint() {
		CommunicationForI3FP.inI3FP = false;
		CommunicationForI3FP.inMain = false;
	}

	private static CollectionEntries entries(String name) throws Exception {
		SetupProcess process = handlers.getSetupProcess(name, true);
		process.init(new Parameters(), null);
		CollectionEntries entries = handlers.getCollectionEntries(process);
		entries.addEntries(process.getCollectionEntries());
		return entries;
	}

	@Test
	void everyProductProcessIsMadeByNameWithItsCollectionEntries() throws Exception {
		String[] names = { "focal-WW", "apptier-WW", "apptier-ww-remote", "apptier-SM", "focal-OR", "apptier-OR",
				"apptier-OA", "focal-SY", "apptier-SY", "apptier-RS", "apptier-DN", "apptier-dn-remote", "focal-UD",
				"apptier-UD", "apptier-JE", "apptier-je-remote", "focal-SP", "apptier-SP", "focal-SQ", "apptier-SQ" };
		for (String name : names) {
			SetupProcess process = handlers.getSetupProcess(name, true);
			assertEquals(name, process.getName());
			assertEquals(name, handlers.getSetupProcessName(process));
			assertNotNull(entries(name), name);
		}
		assertNotNull(entries("apptier-WW").getFirstEntryByClass(EntryWebPortsValidate.class));
		assertNotNull(entries("apptier-OR").getFirstEntryByClass(EntryOracleInstanceNameValidate.class));
		assertNotNull(entries("apptier-SM").getFirstEntryByClass(EntryStorageGetServers.class));
	}

	@Test
	void anUnknownProcessNameIsRefusedOnlyWhenMandatory() throws Exception {
		assertThrows(PssInternalException.class, () -> handlers.getSetupProcess("apptier-XX", true));
		assertNull(handlers.getSetupProcess("apptier-XX", false));
	}
}
