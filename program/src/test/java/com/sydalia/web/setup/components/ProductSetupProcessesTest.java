package com.sydalia.web.setup.components;

import static com.sydalia.shared.util.dbms.InstalledRoot.setupEntries;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.ProductsSetupHandlers;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOracleInstanceNameValidate;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.entries.EntryStorageGetServers;
import com.sydalia.web.setup.components.entries.apptier.EntryWebPortsValidate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The setup framework's own calls on the product setup handlers of the platform's products: each
 * process is made by its name, and its collection entries are built as ParametersCollection
 * builds them, reading the proxies and instances from the installed root's database.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class ProductSetupProcessesTest {

	/**
	 * The extension prepares the focal point before the BeforeAll method runs, so the handlers are
	 * taken once for all tests.
	 */
	private static ProductsSetupHandlers handlers;

	@BeforeAll
	static void onTheFocalPoint() throws Exception {
		handlers = RegisteredProducts.getInstance().getSetupHandlers();
	}

	@Test
	void everyProductProcessIsMadeByNameWithItsCollectionEntries() throws Exception {
		// Upper-case product codes and the lower-case remote forms must each come back under the
		// name they were asked for.
		String[] names = { "focal-WW", "apptier-WW", "apptier-ww-remote", "apptier-SM", "focal-OR", "apptier-OR",
				"apptier-OA", "focal-SY", "apptier-SY", "apptier-RS", "apptier-DN", "apptier-dn-remote", "focal-UD",
				"apptier-UD", "apptier-JE", "apptier-je-remote", "focal-SP", "apptier-SP", "focal-SQ", "apptier-SQ" };
		for (String name : names) {
			SetupProcess process = handlers.getSetupProcess(name, true);
			assertEquals(name, process.getName());
			assertEquals(name, handlers.getSetupProcessName(process));
			// The entries must build from empty parameters, with no user input.
			assertNotNull(setupEntries(name, new Parameters()), name);
		}
		// Each product's own entry class must be among its entries.
		assertNotNull(setupEntries("apptier-WW", new Parameters()).getFirstEntryByClass(EntryWebPortsValidate.class));
		assertNotNull(setupEntries("apptier-OR", new Parameters()).getFirstEntryByClass(EntryOracleInstanceNameValidate.class));
		assertNotNull(setupEntries("apptier-SM", new Parameters()).getFirstEntryByClass(EntryStorageGetServers.class));
	}

	private static String install(String name, int userId) throws Exception {
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-process", name);
		parameters.setParameter("setup-mode", "install");
		parameters.setParameter("environment-name", "Default");
		// Every install here must fail.
		Throwable stop = assertThrows(PssInternalException.class, () -> SetupProcess.produce(parameters, null, userId, false));
		StringBuilder causes = new StringBuilder();
		// The whole cause chain is kept, so the tests can find the entry that stopped, however
		// deep it is.
		for (; stop != null; stop = stop.getCause()) {
			causes.append(stop.getMessage()).append('\n');
		}
		return causes.toString();
	}

	/**
	 * The batch collection of an install, as SetupProcess.produce runs it, goes on to the check
	 * that the product's focal is installed and up: the seed data installs none of these focals.
	 */
	@Test
	void installCollectionsRunToTheirFocalChecks() throws Exception {
		// The check each process must stop at. These entries are reached only after the collection
		// has passed its earlier entries.
		String[][] stops = { { "apptier-OR", "EntryVerifyFocalUp" }, { "apptier-WW", "EntryVerifyFocalUp" }, { "apptier-OA", "EntryVerifyFocalInstalled" },
				{ "apptier-UD", "EntryVerifyFocalInstalled" }, { "apptier-SP", "EntryVerifyFocalInstalled" }, { "apptier-SQ", "EntryVerifyFocalInstalled" },
				{ "apptier-SY", "EntryVerifyFocalInstalled" }, { "apptier-RS", "EntryVerifyFocalInstalled" } };
		for (String[] stop : stops) {
			String causes = install(stop[0], 1);
			assertTrue(causes.contains("error in entry done:false class com.sydalia.infra.setup.core.collection.entries.predefined.apptier." + stop[1]),
					stop[0] + ": " + causes);
		}
	}

	/**
	 * The .NET install checks the user's install right on its technology first: the seed's guest
	 * has none, its admin holds it and goes on to choose the collector's server.
	 */
	@Test
	void dotNetInstallNeedsTheInstallRightOnItsTechnology() throws Exception {
		// User 2 lacks the install right on the technology; user 1 holds it and so goes on to the
		// server choice.
		assertTrue(install("apptier-DN", 2).contains("EntryTierPermissionsCheck\nyou do not have permission"));
		String causes = install("apptier-DN", 1);
		assertTrue(causes.contains("EntryServerForceAdvanced\nparameter collector-server-machine-name missing"), causes);
	}

	@Test
	void anUnknownProcessNameIsRefusedOnlyWhenMandatory() throws Exception {
		// Only the mandatory lookup throws; otherwise an unknown name gives null.
		assertThrows(PssInternalException.class, () -> handlers.getSetupProcess("apptier-XX", true));
		assertNull(handlers.getSetupProcess("apptier-XX", false));
	}
}
