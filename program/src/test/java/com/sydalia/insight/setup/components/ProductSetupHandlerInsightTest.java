/*
 * Looks up setup processes and their collected entries through the registered products' handlers,
 * which are fetched once before the tests and shared by both. The other tier, apptier-OT, is
 * checked both with and without its monitor-method parameter.
 */
package com.sydalia.insight.setup.components;

import static com.sydalia.shared.util.dbms.InstalledRoot.setupEntries;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.ProductsSetupHandlers;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalInstall;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The setup framework's calls on the insight setup handler, on the focal point with the installed
 * root: the tier processes that insight reports, their collection entries, and the insight focal
 * in the framework process.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class ProductSetupHandlerInsightTest {

	private static ProductsSetupHandlers handlers;

	@BeforeAll
	static void onTheFocalPoint() throws Exception {
		handlers = RegisteredProducts.getInstance().getSetupHandlers();
	}

	@Test
	void theInsightTiersAndFocalAreCollectedThroughTheFramework() throws Exception {
		for (String name : new String[] { "apptier-OS", "apptier-MQ", "apptier-TU", "apptier-VC" }) {
			// Each of these tier names must resolve to a setup process whose class lives under the
			// insight packages.
			assertTrue(handlers.getSetupProcess(name, true).getClass().getName().startsWith("com.sydalia.insight."), name);
			// These tiers still yield entries when given empty parameters.
			assertNotNull(setupEntries(name, new Parameters()), name);
		}
		assertNotNull(setupEntries("framework", new Parameters()).getFirstEntryByClass(EntryInsightFocalInstall.class));

		Parameters local = new Parameters();
		// The other tier cannot collect without a monitor method, and local is enough for its
		// entries to be built.
		local.setParameter(SetupProcessTierOther.PARAMETER_OTHER_MONITOR_METHOD, "local");
		assertNotNull(setupEntries("apptier-OT", local));
	}

	@Test
	void anOtherTierNeedsItsMonitorMethod() {
		PssInternalException missing = assertThrows(PssInternalException.class, () -> setupEntries("apptier-OT", new Parameters()));
		// The refusal must name the missing parameter, so the message is checked for its key.
		assertTrue(missing.getMessage().contains(SetupProcessTierOther.PARAMETER_OTHER_MONITOR_METHOD), missing.getMessage());
	}
}
