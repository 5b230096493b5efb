package com.sydalia.insight.setup.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.ProductsSetupHandlers;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.insight.setup.components.entries.framework.EntryInsightFocalInstall;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The setup framework's calls on the insight setup handler, on the focal point with the installed
 * root: the tier processes that insight reports, their collection entries, and the insight focal
 * in the framework process.
 */
class ProductSetupHandlerInsightTest {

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

	private static CollectionEntries entries(String name, Parameters parameters) throws Exception {
		SetupProcess process = handlers.getSetupProcess(name, true);
		assertEquals(name, process.getName());
		process.init(parameters, null);
		CollectionEntries entries = handlers.getCollectionEntries(process);
		entries.addEntries(process.getCollectionEntries());
		return entries;
	}

	@Test
	void theInsightTiersAndFocalAreCollectedThroughTheFramework() throws Exception {
		for (String name : new String[] { "apptier-OS", "apptier-MQ", "apptier-TU", "apptier-VC" }) {
			assertTrue(handlers.getSetupProcess(name, true).getClass().getName().startsWith("com.sydalia.insight."), name);
			assertNotNull(entries(name, new Parameters()), name);
		}
		assertNotNull(entries("framework", new Parameters()).getFirstEntryByClass(EntryInsightFocalInstall.class));

		Parameters local = new Parameters();
		local.setParameter(SetupProcessTierOther.PARAMETER_OTHER_MONITOR_METHOD, "local");
		assertNotNull(entries("apptier-OT", local));
	}

	@Test
	void anOtherTierNeedsItsMonitorMethod() {
		PssInternalException missing = assertThrows(PssInternalException.class, () -> entries("apptier-OT", new Parameters()));
		assertTrue(missing.getMessage().contains(SetupProcessTierOther.PARAMETER_OTHER_MONITOR_METHOD), missing.getMessage());
	}
}
