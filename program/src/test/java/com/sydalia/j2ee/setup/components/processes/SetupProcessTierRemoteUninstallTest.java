package com.sydalia.j2ee.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The uninstall of an instance that a remote collector monitors (J2EE, web, .NET), run by the CLI's
 * setup action on the main's root: the uninstall action item that its first installer adds is
 * removed at the commit, and the registry is backed up last. The remote processes install nothing.
 */
class SetupProcessTierRemoteUninstallTest {

	/**
	 * One listener and root for the whole class. Both tests share its database and registry.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	@BeforeAll
	static void aDotNetInstance() throws Exception {
		// the database opens on the first query
		Files.write(listener.root.resolve("products/dbms/db/i3.script"), ("INSERT INTO IN_INSTANCES VALUES(70,70,1,'orders-net','DN',2,'Microsoft','T',NULL,NULL,NULL,'F','T',20,'','','','')\n"
				+ "INSERT INTO IN_APPTIERS VALUES(70,70,1,'Orders',2,2,0,'DN',4,'AS','T',1,1,'',0,0,'F')\n"
				+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(70,70,'F')\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}

	/**
	 * Runs the CLI setup action and asserts its exit code, showing the output if it differs.
	 * Returns that output.
	 */
	private static String setup(int exit, String process, String mode, String instance) throws Exception {
		assertEquals(exit, listener.cli(listener.root, "-action", "setup", "-parameter", "environment-name=Default", "-parameter", "setup-process=" + process,
				"-parameter", "setup-mode=" + mode, "-parameter", "instance-name=" + instance, "-parameter", "instance-server-machine-name=app-host"), listener.output);
		return listener.output;
	}

	@Test
	void remoteInstancesAreUninstalledAndTheRegistryBackedUp() throws Exception {
		// One uninstall per technology. Each process's prefix matches its instance's technology.
		for (String[] instance : new String[][] { { "je", "shop-jvm" }, { "ww", "news-site" }, { "dn", "orders-net" } }) {
			String out = setup(0, "apptier-" + instance[0] + "-remote", "uninstall", instance[1]);
			assertTrue(out.contains("CLI done."), out);
		}
		try (Stream<Path> backups = Files.list(listener.root.resolve("products/i3fp/backup"))) {
			assertTrue(backups.anyMatch(backup -> backup.getFileName().toString().startsWith("daily_backup_registry_")));
		}
	}

	@Test
	void aRemoteProcessOnlyUninstallsAnInstanceOfItsTechnology() throws Exception {
		// The remote processes refuse install. An instance of another technology, here the web
		// instance news-site, is not found.
		assertTrue(setup(1, "apptier-je-remote", "install", "new-jvm").contains("only uninstall is supported"));
		assertTrue(setup(1, "apptier-je-remote", "uninstall", "news-site").contains("instance not found"));
	}
}
