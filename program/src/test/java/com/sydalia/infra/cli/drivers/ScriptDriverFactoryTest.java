/*
 * Checks that the driver factory picks the driver class from the action argument, and refuses
 * arguments that have no action.
 */
package com.sydalia.infra.cli.drivers;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.cli.core.Arguments;
import com.sydalia.infra.cli.drivers.install.DriverFramework;
import com.sydalia.infra.cli.drivers.renamemove.DriverRenameServer;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.Test;

class ScriptDriverFactoryTest {

	@Test
	void actionArgumentSelectsItsDriver() throws Exception {
		ScriptDriverFactory factory = new ScriptDriverFactory();
		assertTrue(factory.getDriver(new Arguments(new String[] {"-action", "framework"}), false) instanceof DriverFramework);
		// The action is found after another argument, and also when written as -act.
		assertTrue(factory.getDriver(new Arguments(new String[] {"-server", "db1", "-act", "rename-server"}), false)
				instanceof DriverRenameServer);
	}

	@Test
	void missingActionIsRefused() throws Exception {
		ScriptDriverFactory factory = new ScriptDriverFactory();
		// Without any action argument, getDriver throws PssInternalException.
		assertThrows(PssInternalException.class, () -> factory.getDriver(new Arguments(new String[] {"-server", "db1"}), false));
	}
}
