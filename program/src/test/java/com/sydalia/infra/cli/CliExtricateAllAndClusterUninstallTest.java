/*
 * Drives the CLI's extricate-all and cluster-uninstall actions through one listener shared by the
 * class. That listener's seed gains installations of the web product, a cluster named web-farm
 * with two instances, and the links between them. Before all tests, it writes registry settings
 * for the cluster and both instances by copying an existing instance's settings.xml. It then
 * starts a second JVM running the loaded-files handler from the listener's root and waits for that
 * JVM's port file; after all tests it stops that process. Each test calls cli and checks the exit
 * code, then reads listener.output after that call.
 */
package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.pwdataload.LoadedFilesHandler;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's extricate-all and cluster-uninstall actions, run by CliScript in a child JVM from the
 * focal point's root while its listener runs there; the seed's instances hold the setup registry
 * that their installs wrote. The web product's focal point is on this machine, its listener
 * started by the program's own start of the web product's listener.
 */
class CliExtricateAllAndClusterUninstallTest {

	/**
	 * Adds rows to the default seed: a WW installation, cluster 70 named web-farm, two instances
	 * farm-a and farm-b in that cluster, and installations of types WWWEB and WWNCL linked to both
	 * instances. It also adds the product and installation type rows those installations name; the
	 * real-cluster uninstall test works on these instances.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_INSTALLATIONS VALUES(43,43,'FP','WW',3,'9.6.3.000',43,43,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
					+ "INSERT INTO IN_CLUSTERS VALUES(70,1,'web-farm',NULL,NULL,'REAL','WW')\n"
					+ "INSERT INTO IN_INSTANCES VALUES(70,70,1,'farm-a','WW',3,'Apache','T',70,NULL,NULL,'F','T',20,'','','','')\n"
					+ "INSERT INTO IN_INSTANCES VALUES(71,71,1,'farm-b','WW',3,'Apache','T',70,NULL,NULL,'F','T',20,'','','','')\n"
					+ "INSERT INTO IN_INSTALLATIONS VALUES(44,44,'WWWEB','WW',3,'9.6.3.000',43,43,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
					+ "INSERT INTO IN_INSTALLATIONS VALUES(45,45,'WWNCL','WW',3,'9.6.3.000',43,43,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
					+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(70,50,'F')\n"
					+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(71,50,'F')\n"
					+ "INSERT INTO IN_INSTANCES_INSTALLATIONS VALUES(70,'44')\n"
					+ "INSERT INTO IN_INSTANCES_INSTALLATIONS VALUES(71,'44')\n"
					+ "INSERT INTO IN_INSTANCES_INSTALLATIONS VALUES(70,'45')\n"
					+ "INSERT INTO IN_INSTANCES_INSTALLATIONS VALUES(71,'45')\n"
					+ "INSERT INTO IN_PRODUCTS VALUES('WW','www','WW')\n"
					+ "INSERT INTO IN_INSTALLATION_TYPES VALUES('WWWEB','T','T','WW','F')\n"
					+ "INSERT INTO IN_INSTALLATION_TYPES VALUES('WWNCL','T','T','WW','F')\n");
	/**
	 * The web product's focal point JVM, started before all tests and destroyed after them, so
	 * every test of the class runs while it is up.
	 */
	private static Process webFocal;

	@BeforeAll
	static void startTheWebFocalsListener() throws Exception {
		Path registry = listener.root.resolve("products/i3fp/registry");
		// An existing instance's settings serve as the template for the three new folders, so they
		// share its structure.
		String settings = new String(Files.readAllBytes(registry.resolve("instances/www/app-host/news-site/settings.xml")), StandardCharsets.UTF_8);
		for (String folder : new String[] { "clusters/www/web-farm", "instances/www/localhost/farm-a", "instances/www/localhost/farm-b" }) {
			Files.createDirectories(registry.resolve(folder));
			Files.write(registry.resolve(folder + "/settings.xml"), settings.replace("instances/www/app-host/news-site", folder).replace(">news-site<", folder.replaceAll(".*/(.*)", ">$1<")).getBytes(StandardCharsets.UTF_8));
		}
		// The child uses this JVM's own java binary and class path, runs in the listener's root
		// with I3_ROOT_FOLDER set to that folder, and sends output and errors to web-focal.out
		// there, so a failed start leaves its log behind.
		webFocal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp", System.getProperty("java.class.path"),
				LoadedFilesHandler.class.getName()).directory(listener.root.toFile()).redirectErrorStream(true)
				.redirectOutput(listener.root.resolve("web-focal.out").toFile()).start();
		// Polls every 100 ms until port_WW.xml exists, failing after 600 tries (about a minute) or
		// as soon as the child process has died, so no test starts before that file is written.
		for (int tries = 0; !Files.exists(listener.root.resolve("infra/listener/etc/port_WW.xml")); tries++) {
			assertTrue(webFocal.isAlive() && tries < 600, "web focal point did not start");
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopTheWebFocalsListener() throws Exception {
		webFocal.destroy();
		// destroy only asks the process to end; waitFor blocks until it has exited.
		webFocal.waitFor();
	}

	@TempDir
	Path temp;

	/**
	 * Runs the command line from the listener's root and returns its exit code; the output is left
	 * in listener.output.
	 */
	private int cli(String... arguments) throws Exception {
		return listener.cli(listener.root, arguments);
	}

	@Test
	void extricateAllWritesTheSetupParametersOfEveryInstanceWithoutPasswords() throws Exception {
		// extricate-all does not take -technology, so the action exits with 1 and names the
		// argument as invalid.
		assertEquals(1, cli("-action", "extricate-all", "-technology", "JE"));
		assertTrue(listener.output.contains("argument (technology) is not valid argument"), listener.output);
		Path out = temp.resolve("extricate_all.xml");
		// Without filters, the file holds one instance-name parameter per instance; the six names
		// checked below are instances from the default seed.
		assertEquals(0, cli("-action", "extricate-all", "-output-file", out.toString()), listener.output);
		String all = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
		for (String instance : new String[] { "ORCL", "SALES1", "SALES2", "shop-jvm", "billing-jvm", "news-site" }) {
			assertTrue(all.contains("<parameter name=\"instance-name\" value=\"" + instance + "\" />"), all);
		}
		assertTrue(all.contains("<parameter name=\"oracle-port\" value=\"1521\" />") && all.contains("<parameter name=\"web-type\" value=\"Apache\" />"), all);
		// The encrypted password parameter must be left out of the written file.
		assertFalse(all.contains("oracle-i3-encrypted-password"), all);
	}

	@Test
	void clusterUninstallUninstallsTheInstancesOfAClusterOfItsTechnology() throws Exception {
		// Flags shared by both calls: the WW technology, with historical data not shown.
		String[] flags = { "-technology", "WW", "-show-historical-data", "false" };
		// db-host_SALES1 is not found as a cluster of WW, so the action exits with 1.
		assertEquals(1, cli(concat(flags, "-action", "cluster-uninstall", "-cluster-name", "db-host_SALES1")));
		assertTrue(listener.output.contains("cluster not found in INFRA DB"), listener.output);
		// The cluster named after the news-site instance on app-host is found and uninstalled,
		// ending with the CLI's done message.
		assertEquals(0, cli(concat(flags, "-action", "cluster-uninstall", "-cluster-name", "app-host_news-site")), listener.output);
		assertTrue(listener.output.contains(CliScript.DONE), listener.output);
		// the uninstall's commit backs the registry up last
		try (Stream<Path> backups = Files.list(listener.root.resolve("products/i3fp/backup"))) {
			// Files.list holds the folder open until the try block closes it; anyMatch stops at
			// the first registry backup file found.
			assertTrue(backups.anyMatch(backup -> backup.getFileName().toString().startsWith("daily_backup_registry_")));
		}
	}

	@Test
	void aRealWebClustersUninstallRunsToTheWebCollectorsUninstallScript() throws Exception {
		// farm-a's collector agent is stopped (its own pending uninstall item blocks a start only)
		// and the "remove entire cluster" item is raised on its collector; the script is the web
		// product's listener service, which is not among these programs
		assertEquals(1, cli("-technology", "WW", "-show-historical-data", "false", "-action", "cluster-uninstall", "-cluster-name", "web-farm"));
		// Exit 1 here comes from the uninstall script failing on localhost; that message shows
		// every step before the script ran.
		assertTrue(listener.output.contains("Script ww-uninstall-instance on localhost failed."), listener.output);
	}

	/**
	 * Joins the shared flags and the per-call arguments into one array, keeping their order.
	 */
	private static String[] concat(String[] first, String... second) {
		return Stream.concat(Stream.of(first), Stream.of(second)).toArray(String[]::new);
	}
}
