package com.sydalia.infra.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs each version's main upgrade (it ends with System.exit) in a child JVM on an installed root
 * of its own: it starts the local listener, backs up the registries, syncs, clears the sync folders
 * and stops at the warehouse schema step, whose Oracle connection the embedded root does not hold.
 */
class UpgradeScriptTest {

	@TempDir
	Path root;

	@ParameterizedTest
	@ValueSource(strings = { "com.sydalia.infra.upgrade.v96xToV961.UpgradeScriptV961",
			"com.sydalia.infra.upgrade.v96xToV963.UpgradeScriptV963" })
	void upgradesUpToTheWarehouseSchema(String main) throws Exception {
		// A copy on a free port keeps this root's listener from clashing with other tests or a
		// running root.
		InstalledRoot.copy(root, InstalledRoot.freePort());
		// I3_ROOT_FOLDER=. makes the working directory, the copied root, the installation root.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), main, "UpgradeMain_01", "CLI").directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("out.txt").toFile()).start();

		// Exit 1 because the warehouse schema step fails for want of an Oracle connection.
		assertEquals(1, process.waitFor());
		String output = new String(Files.readAllBytes(root.resolve("out.txt")), StandardCharsets.UTF_8);
		assertTrue(output.contains("Handle schema updates") && output.contains("parameter dbms-port missing"), output);
		// Both versions back up into backup_9.6.3.
		assertTrue(Files.isDirectory(root.resolve("products/i3fp/upgrade/backup_9.6.3/infra_registry/products")), output);
		assertTrue(Files.isDirectory(root.resolve("products/i3fp/upgrade/backup_9.6.3/main_registry")), output);
		// The removed .keep shows the sync folders were cleared.
		assertFalse(Files.exists(root.resolve("products/i3fp/sync/etc/.keep")), output);
		// The done marker is absent because the run stopped before its end.
		assertFalse(Files.exists(root.resolve("products/i3fp/upgrade/done9.6.3.txt")), output);
	}
}
