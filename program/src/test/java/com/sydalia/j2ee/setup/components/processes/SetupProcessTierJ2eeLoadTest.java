/*
 * Loads the parameters of an installed J2EE instance as an edit does, by instance id on the focal
 * point's seed data. It checks what comes back for a standalone instance, for one that shares
 * another's configuration, and for an id with no installed instance.
 */
package com.sydalia.j2ee.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Editing an installed J2EE instance: the setup framework loads its parameters from the platform
 * database (instance, tier, server, dependencies) and from the instance's registry folder.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class SetupProcessTierJ2eeLoadTest {

	private static Parameters load(int instanceId) throws Exception {
		SetupProcess process = RegisteredProducts.getInstance().getSetupHandlers().getSetupProcess("apptier-JE", true);
		Parameters parameters = new Parameters();
		parameters.setParameter("setup-mode", "edit");
		parameters.setParameter("instance-id", instanceId);
		// init hands the process the edit-mode parameters, which loadParameters then fills from
		// the database and the registry, and getParameters returns the result.
		process.init(parameters, null);
		process.loadParameters(LoadPasswords.EDIT, true);
		return process.getParameters();
	}

	@Test
	void editLoadsTheInstanceSettingsAndItsSharedConfiguration() throws Exception {
		Parameters shop = load(2);
		assertEquals("shop-jvm", shop.getParameterValue("instance-name", true));
		assertEquals("app-host", shop.getParameterValue("collector-server-machine-name", true));
		assertEquals("Tomcat", shop.getParameterValue("j2ee-type", true));
		assertEquals("6.0", shop.getParameterValue("j2ee-version", true));
		// shop-jvm depends on billing-jvm, a J2EE instance too: it shares its configuration.
		assertEquals("true", shop.getParameterValue("j2ee-use-shared-configuration", true));
		// The shared configuration's owner is instance 3, billing-jvm, which the second load reads
		// directly.
		assertEquals("3", shop.getParameterValue("j2ee-shared-configuration-instance-id", true));

		Parameters billing = load(3);
		assertEquals("WebLogic", billing.getParameterValue("j2ee-type", true));
		assertEquals("billing1", billing.getParameterValue("j2ee-weblogic-server", true));
		// billing-jvm owns its configuration rather than borrowing one, so its flag is false even
		// though another instance uses it.
		assertEquals("false", billing.getParameterValue("j2ee-use-shared-configuration", true));
	}

	@Test
	void anInstanceThatIsNotInstalledCannotBeEdited() {
		// No installed instance has id 9, so loading fails with PssInternalException.
		assertThrows(PssInternalException.class, () -> load(9));
	}
}
