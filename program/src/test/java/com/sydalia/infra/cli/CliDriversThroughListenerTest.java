/*
 * Runs the CLI's drivers from a client root against the focal point's listener, which runs on the
 * installed root copied with the COLLECTOR rows added, and checks exit codes, the output text and
 * files on either root. Most tests go through cli, which adds the admin's login and runs from the
 * client root; the services list and the focal point's verification run from the listener's own
 * root instead. After each run the tests read its text from listener.output. All tests share the
 * two roots and the temp folder, and several change files on the server root: settings, connection
 * pools and sentry indications.
 */
package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.generator.Utils;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.control.StopFocal;
import com.sydalia.pulse.pulsepoint.MainInformPoint;
import com.sydalia.pw.sdk.Plugin;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's drivers, run by CliScript from a root of their own, log the admin in and do their work
 * through the focal point's listener, which runs on another copy of the installed root.
 */
class CliDriversThroughListenerTest {

	/**
	 * Relative path, so it resolves against either root.
	 */
	private static final String TREE = "products/i3fp/registry/products/infrastructure/tree/settings.xml";

	/** An Oracle collector, an agent for each instance that it monitors, on localhost monitors SALES1; its last verification is kept. */
	private static final String COLLECTOR = "INSERT INTO IN_INSTALLATION_TYPES VALUES('ORCOL','T','T','OR','F')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(93,93,'ORCOL','OR',3,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_INSTANCES_INSTALLATIONS VALUES(60,'93')\nINSERT INTO IN_AGENTS_IVP VALUES(93,60,'last verification',0)\n";

	/**
	 * The listener's root is the server side that every test reads or changes; COLLECTOR's rows
	 * are added to that root's database.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(COLLECTOR);

	/**
	 * One temp folder for the whole class: it holds the client root and every output or input file
	 * the tests write.
	 */
	@TempDir
	static Path temp;
	static Path server;
	static Path client;

	@BeforeAll
	static void copyTheClientsRoot() throws Exception {
		server = listener.root;
		// The client root lives under temp and is made once, before any test, from the listener's
		// root.
		client = listener.client(temp.resolve("client"), "");
	}

	/**
	 * Appends the admin's login to the arguments and returns the run's exit code. For example
	 * cli("guest", set) runs set followed by -i3-user admin -i3-clear-password guest.
	 */
	private static int cli(String password, String... arguments) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList(arguments));
		all.addAll(Arrays.asList("-i3-user", "admin", "-i3-clear-password", password));
		return listener.run(client, all.toArray(new String[0]));
	}

	@Test
	void registryGetWritesTheServersTreeToTheOutputFile() throws Exception {
		// Without the client's own copy of the tree settings, the tree written to the output file
		// can only be the server's.
		Files.delete(client.resolve(TREE));
		Path out = temp.resolve("tree.xml");
		assertEquals(0, cli("admin", "-action", "registry-get", "-registry-path", "/registry/products/infrastructure/tree",
				"-output-file", out.toString()));
		assertTrue(new String(Files.readAllBytes(out), StandardCharsets.UTF_8).contains("<max-tree-children>100</max-tree-children>"));
	}

	@Test
	void registrySetReplacesTheServersFileOnlyForTheAdminsPassword() throws Exception {
		Path in = temp.resolve("requests.xml");
		Files.write(in, "<settings><session-ttl-minutes>45</session-ttl-minutes></settings>".getBytes(StandardCharsets.UTF_8));
		String[] set = {"-action", "registry-set", "-registry-path", "/registry/products/infrastructure/requests", "-input-file", in.toString()};
		Path requests = server.resolve("products/i3fp/registry/products/infrastructure/requests/settings.xml");

		// A wrong password gives exit code 1 and leaves the server's file without the new value.
		assertEquals(1, cli("guest", set));
		assertTrue(listener.output.contains("Invalid password."));
		assertFalse(new String(Files.readAllBytes(requests), StandardCharsets.UTF_8).contains("<session-ttl-minutes>45<"));

		assertEquals(0, cli("admin", set));
		assertTrue(new String(Files.readAllBytes(requests), StandardCharsets.UTF_8).contains("<session-ttl-minutes>45<"));
	}

	@Test
	void encryptGivesAPasswordThatLogsInEncrypted() throws Exception {
		assertEquals(0, cli("admin", "-action", "encrypt", "-password", "admin"));
		// Keeps the first non-blank token after the label; (?s) lets .* cross line breaks. If the
		// label is absent, the whole output is kept unchanged.
		String encrypted = listener.output.replaceAll("(?s).*Encrypted password is:\\s*(\\S+).*", "$1");
		Path summary = temp.resolve("summary-encrypted.xml");
		// Calls listener.run directly because cli would add a clear password instead of the
		// encrypted one.
		assertEquals(0, listener.run(client, "-action", "permissions-summary", "-output-file", summary.toString(),
				"-i3-user", "admin", "-i3-encrypted-password", encrypted), listener.output);
		assertTrue(Files.exists(summary));
	}

	@Test
	void getInstanceIdFindsAnInstalledInstanceOfTheServerOnly() throws Exception {
		assertEquals(0, cli("admin", "-action", "get-instance-id", "-server", "app-host", "-technology", "JE", "-instance-name", "shop-jvm"));
		assertTrue(listener.output.contains("Instance id 2 is installed"), listener.output);
		// The name must match whole: "shop" does not find shop-jvm, so the run fails with exit
		// code 1.
		assertEquals(1, cli("admin", "-action", "get-instance-id", "-server", "app-host", "-technology", "JE", "-instance-name", "shop"));
		assertTrue(listener.output.contains("instance not located"), listener.output);
	}

	@Test
	void rolesExportAndPermissionsSummaryListEachRole() throws Exception {
		Path roles = temp.resolve("roles.xml");
		Path summary = temp.resolve("summary.xml");
		assertEquals(0, cli("admin", "-action", "roles-export", "-output-file", roles.toString()));
		assertEquals(0, cli("admin", "-action", "permissions-summary", "-output-file", summary.toString()));
		String exported = new String(Files.readAllBytes(roles), StandardCharsets.UTF_8);
		assertTrue(exported.contains("value=\"Administrator\"") && exported.contains("value=\"Manager\""), exported);
		assertTrue(new String(Files.readAllBytes(summary), StandardCharsets.UTF_8).contains("<role role-name=\"Manager\" role-scope=\"TECHNOLOGY\">"));
	}

	@Test
	void environmentsListPrintsEachEnvironmentWithItsTiersAndConsumers() throws Exception {
		Path environments = temp.resolve("environments.xml");
		assertEquals(0, cli("admin", "-action", "environments-list", "-output-file", environments.toString()), listener.output);
		String listed = new String(Files.readAllBytes(environments), StandardCharsets.UTF_8);
		assertTrue(listed.contains("<ENV_NAME>Production</ENV_NAME>") && listed.contains("<ENV_NAME>Test</ENV_NAME>"), listed);
		assertTrue(listed.contains("<INSTANCE_NAME>billing-jvm</INSTANCE_NAME>"), listed);
		assertTrue(listed.contains("<consumers><consumer><CONSUMER_ID>3</CONSUMER_ID></consumer></consumers>"), listed);
	}

	@Test
	void servicesListReachesTheServersListenerAndStopsAtTheWindowsServiceHost() throws Exception {
		// from the listener's own root, where its port file is
		assertEquals(1, listener.cli(server, "-action", "services-list", "-server", "localhost"));
		assertTrue(listener.output.contains("Invalid output: "), listener.output); // the service host's answer is no service list
	}

	/** The agent's server runs the agent controller (the in-agent-request stand-in), which keeps the agent's sentry indication. */
	@Test
	void controlAgentStartsStopsAndReportsAnAgentThroughItsServersController() throws Exception {
		// The controller keeps this file while the agent is started: start creates it and stop
		// deletes it.
		Path indication = server.resolve("infra/sentry/agents/PW_FP.xml");
		assertEquals(0, controlAgent("start"), listener.output);
		assertTrue(Files.exists(indication));
		assertEquals(0, controlAgent("status"));
		assertTrue(listener.output.contains("Agent status: START"), listener.output);
		assertEquals(0, controlAgent("stop"), listener.output);
		assertFalse(Files.exists(indication));
		assertEquals(0, controlAgent("status"));
		assertTrue(listener.output.contains("Agent status: STOP"), listener.output);
		// the agent's own verification fails with the controller's message, which the main keeps with the agent
		assertEquals(0, controlAgent("ivp"), listener.output);
		assertTrue(listener.output.contains("found errors: operation ivp is not handled"), listener.output);
		// restart is not an accepted type, so the driver ends with exit code 1.
		assertEquals(1, controlAgent("restart"));
		assertTrue(listener.output.contains("invalid type"), listener.output);
	}

	/** It runs as the main, on the main's machine: from the listener's own root. */
	@Test
	void focalPointIvpVerifiesEachAgentOfItsServers() throws Exception {
		// Runs from the server root, unlike cli, which runs from the client root.
		assertEquals(0, listener.cli(server, "-action", "i3fp-ivp"), listener.output);
		// each agent's verification reached its server's controller, the alerts point's too
		for (String agent : new String[] {"#PW# #FP# on server localhost", "#PU# - #PUPNT# on server localhost",
				"#OR# - #ORCOL# on server localhost monitoring instance SALES1"})
			assertTrue(listener.output.contains("Verification results of " + agent + " (proxy main):</B></TD></TR>"
					+ "<TR><TD>operation ivp is not handled"), listener.output);
		// the collector's verification of SALES1 replaces the last one
		MainThread.setMainThread(true);
		// The finally resets the flag even when an assertion fails, so later tests do not run as
		// the main.
		try {
			// One row for installation 93 and instance 60 and none left with the seeded text:
			// together these show that the verification replaced the seeded row rather than adding
			// a second one.
			assertEquals("1", Utils.selectQuery("select count(*) from IN_AGENTS_IVP where IVP_INSTALLATION_ID = 93 and IVP_INSTANCE_ID = 60"));
			assertEquals("0", Utils.selectQuery("select count(*) from IN_AGENTS_IVP where IVP_RESULT = 'last verification'"));
		} finally {
			MainThread.setMainThread(false);
		}
	}

	private static int controlAgent(String type) throws Exception {
		// The agent controlled by default is PW on FP.
		return controlAgent("PW", "FP", type);
	}

	private static int controlAgent(String product, String installation, String type) throws Exception {
		return cli("admin", "-action", "control-agent", "-server", "localhost", "-product", product, "-installation", installation, "-type", type);
	}

	/** Runs the main in a JVM of its own working in the listener's root. */
	private static Process start(Class<?> main) throws Exception {
		// The working directory is the server root, so I3_ROOT_FOLDER=. points there. Output and
		// errors both go to <simple class name>.out in that root.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp", System.getProperty("java.class.path"),
				main.getName()).directory(server.toFile()).redirectErrorStream(true).redirectOutput(server.resolve(main.getSimpleName() + ".out").toFile()).start();
	}

	/** The alerts focal point and the pulse point keep their sentry indications while they run, which the agent controller reads. */
	@Test
	void controlAgentSeesTheAlertsFocalPointAndThePulsePointWhileTheyRun() throws Exception {
		Path agents = server.resolve("infra/sentry/agents");
		Process focal = start(FocalController.class);
		Process point = start(MainInformPoint.class);
		try {
			// Polls every 100 ms up to 1200 times, about 120 s at most, and stops once both
			// indications exist; if time runs out, the status checks below decide the test.
			for (int tries = 0; tries < 1200 && !(Files.exists(agents.resolve("PF_FP.xml")) && Files.exists(agents.resolve("PU_PUPNT.xml"))); tries++)
				Thread.sleep(100);
			assertEquals(0, controlAgent("PF", "FP", "status"), listener.output);
			assertTrue(listener.output.contains("Agent status: START"), listener.output);
			assertEquals(0, controlAgent("PU", "PUPNT", "status"), listener.output);
			assertTrue(listener.output.contains("Agent status: START"), listener.output);
		} finally {
			// The pulse point is stopped first; the focal point is then stopped by StopFocal,
			// which must exit with 0, before its process is destroyed.
			point.destroy();
			point.waitFor();
			// the focal point's stop takes its indication away
			assertEquals(0, start(StopFocal.class).waitFor());
			focal.destroy();
			focal.waitFor();
		}
		// Once StopFocal has run and the process is gone, the controller reports PF as stopped.
		assertEquals(0, controlAgent("PF", "FP", "status"), listener.output);
		assertTrue(listener.output.contains("Agent status: STOP"), listener.output);
	}

	@Test
	void cleanPoolsRemovesThePoolsOfInstancesThatAreGoneFromTheProxysRegistry() throws Exception {
		// The text ends with the closing tag it replaces, so both pools are added inside the
		// existing pools element.
		String pools = "<ORCL-db-host><type>oracle</type><host>db-host</host></ORCL-db-host>"
				+ "<GONE-db-host><type>oracle</type><host>db-host</host></GONE-db-host></pools>";
		Path jdbc = server.resolve("products/i3fp/registry/connection-pools/jdbc.xml");
		// The same two pools go into the main's registry and into proxy 1's registry copy.
		for (Path file : new Path[] {jdbc, server.resolve("products/i3fp/main/registry_proxies/proxy1/registry/connection-pools/jdbc.xml")}) {
			Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("</pools>", pools).getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(0, cli("admin", "-action", "clean-pools"), listener.output);
		// Only the pool with no matching instance is removed; the ORCL pool stays.
		assertTrue(listener.output.contains("removing pool: GONE-db-host") && !listener.output.contains("removing pool: ORCL"), listener.output);
		String left = new String(Files.readAllBytes(jdbc), StandardCharsets.UTF_8);
		assertTrue(left.contains("<ORCL-db-host>") && !left.contains("GONE"), left);
	}

	@Test
	void warehousePlugInPublishNamesTheControlFileOfTheWarehouseDbms() throws Exception {
		// The SDK runs Publish from the client root and reads its answers from standard input.
		Process sdk = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), Plugin.class.getName(), "Publish").directory(client.toFile())
				.redirectErrorStream(true).redirectOutput(temp.resolve("sdk.out").toFile()).start();
		sdk.getOutputStream().write("tech_code XY\n".getBytes(StandardCharsets.UTF_8));
		// Closing standard input marks the end of the answers, so the process can finish.
		sdk.getOutputStream().close();
		sdk.waitFor();
		String out = new String(Files.readAllBytes(temp.resolve("sdk.out")), StandardCharsets.UTF_8);
		// The tech code XY typed above appears lowercased in the control file's name.
		assertTrue(out.startsWith("+SUCCESS") && out.contains("< file src=\"pwxy_oracle_ddmls.xml\" dest_server=\"PW\""), out);
	}
}
