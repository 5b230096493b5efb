/*
 * Copies an installed home into a temporary folder and runs the administration command against it
 * in a child JVM. It checks the exit code, the output and the server list the command writes.
 */
package com.sydalia.javaperf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The administration command, each run in a JVM of its own (usage ends the JVM). */
class AdminTest {

	@TempDir
	File dir;

	private Object[] admin(File home, String... arguments) throws Exception {
		// The home is passed as a system property and native code is turned off; result[0] is the
		// exit code and result[1] the output.
		return InstalledHome.run(new String[] { "-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.useNative=false" },
				Admin.class.getName(), arguments);
	}

	@Test
	void addServerAddsEachJVMToTheServerList() throws Exception {
		File home = InstalledHome.copy(dir);
		Object[] result = admin(home, "app1", "addServer", "OTHER", "1.5");
		assertEquals(0, result[0], (String) result[1]);
		admin(home, "app2", "addServer", "OTHER", "1.5");

		String servers = new String(Files.readAllBytes(new File(home, "config/servers.xml").toPath()), "UTF-8");
		assertTrue(servers.contains("<name>app1</name>") && servers.contains("<name>app2</name>"), servers);
		// Two addServer runs give two entries and a count of 2.
		assertTrue(servers.contains("server-count=\"2\""), servers);
	}

	@Test
	void aCommandWithoutItsJVMEndsWithTheUsage() throws Exception {
		Object[] result = admin(InstalledHome.copy(dir), "addServer");
		assertEquals(1, result[0]);
		assertTrue(((String) result[1]).contains("usage:"), (String) result[1]);
	}
}
