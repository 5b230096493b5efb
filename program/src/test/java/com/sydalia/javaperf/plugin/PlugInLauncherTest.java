/*
 * Drives PlugInLauncher.main with sample command lines. Leading -D options go into
 * BootstrapProperties rather than system properties, the next argument names the class loader, the
 * one after that names the main class, and whatever follows is passed to that class's main. Bad
 * command lines must raise CommandUsageException carrying a message key.
 */
package com.sydalia.javaperf.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import org.junit.jupiter.api.Test;

class PlugInLauncherTest {

	/**
	 * Static because the launcher calls the static Probe.main, which stores its arguments here.
	 */
	static String[] arguments;

	public static class Probe {
		public static void main(String[] arguments) {
			PlugInLauncherTest.arguments = arguments;
		}
	}

	@Test
	void runsTheMainClassWithTheRestOfTheArgumentsAfterTheOptions() throws Exception {
		// "com.sydalia.javaperf.plugin" names the launcher's own class loader
		PlugInLauncher.main(new String[] { "-Dtest.launcher=a=b", "com.sydalia.javaperf.plugin", Probe.class.getName(), "x", "-y" });

		// "-y" comes after the class name, so it is passed through as an argument rather than read
		// as an option.
		assertArrayEquals(new String[] { "x", "-y" }, arguments);
		// Only the first = separates the name from the value, so the value keeps its own =.
		assertEquals("a=b", BootstrapProperties.getInstance().getProperty("test.launcher"));
		// The option reaches the bootstrap properties only, never the system properties.
		assertEquals(null, System.getProperty("test.launcher"));
	}

	@Test
	void wrongCommandLinesAreUsageErrors() {
		assertEquals("error.command.unrecognizedOption",
			assertThrows(CommandUsageException.class, () -> PlugInLauncher.main(new String[] { "-x" })).getMessage());
		assertEquals("error.command.mainClassNotSpecified",
			assertThrows(CommandUsageException.class, () -> PlugInLauncher.main(new String[0])).getMessage());
		assertEquals("error.command.mainClassNotFound",
			assertThrows(CommandUsageException.class,
				() -> PlugInLauncher.main("com.sydalia.javaperf.plugin", "no.Such", new String[0])).getMessage());
	}
}
