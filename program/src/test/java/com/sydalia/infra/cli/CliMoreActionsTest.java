/*
 * Exercises a broad set of CLI actions against one listener shared by the class, whose seed adds
 * two servers. One of them is served by a second listener process that this class starts from a
 * root copy on a free port; the other is registered on port 1, where nothing listens. The second
 * listener runs from before all tests until after them, so the key verify and distribute actions
 * meet one reachable server and one down. Each test runs the command line from the listener's root
 * through cli, then checks the exit code, listener.output from that run, and the files or database
 * rows the action changed. Downtime rules, the loaded update and the registry's main details stay
 * changed for the class's other tests.
 */
package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.infra.generator.Utils;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's connection, downtime, downtime update, dashboard, extricate, encryption, update, tier and detach actions,
 * run by CliScript in a child JVM from the focal point's root while its listener runs there.
 */
class CliMoreActionsTest {

	/** The listener of a second server, 127.0.0.1, from a root of its own. */
	private static final int SERVER_PORT = freePort();
	/**
	 * The second server's listener process, set before all tests and stopped after them.
	 */
	private static Process server;

	/**
	 * The administrator may also view the administration; 127.0.0.1 is a second server with a basic
	 * agent, and 127.0.0.2 one whose listener is down (port 1).
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_ROLES_PERMISSIONS VALUES(2,2,1,'*.*.*.*.*')\n"
			+ "INSERT INTO IN_SERVERS VALUES(9,1,'127.0.0.1','127.0.0.1'," + SERVER_PORT + ",'T','T','F','F','T','F','F','F','.','Unix','Linux','5.15','x86_64')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(90,90,'INBA','IN',9,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_SERVERS VALUES(10,1,'127.0.0.2','127.0.0.2',1,'T','T','F','F','T','F','F','F','.','Unix','Linux','5.15','x86_64')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(91,91,'INBA','IN',10,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n");

	/**
	 * JUnit gives this static setup a temporary folder of its own, used as the second server's
	 * root.
	 */
	@BeforeAll
	static void startTheSecondServersListener(@TempDir Path root) throws Exception {
		// The copy is given SERVER_PORT, the same port the seed's server row holds, and the
		// listener is then started from it on that port.
		InstalledRoot.copy(root, SERVER_PORT);
		server = RunningListener.start(root, SERVER_PORT, ListenerJavaMain.class);
	}

	@AfterAll
	static void stopTheSecondServersListener() throws Exception {
		// waitFor blocks until the process has exited after destroy asks it to end.
		server.destroy();
		server.waitFor();
	}

	/**
	 * Runs while SERVER_PORT is initialized, which comes before the listener field in declaration
	 * order, so the seed string already holds the port; a static final read before its initializer
	 * has run would give 0. The checked exception is wrapped, so a failure here fails the class's
	 * initialization.
	 */
	private static int freePort() {
		try {
			return InstalledRoot.freePort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@TempDir
	Path temp;

	private int cli(String... arguments) throws Exception {
		return listener.cli(listener.root, arguments);
	}

	private String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	@Test
	void checkConnectionReachesOnlyAListeningPort() throws Exception {
		// The listener's own port on localhost answers, so the action exits with 0 and reports
		// success.
		assertEquals(0, cli("-action", "check-connection", "-server", "localhost", "-port", Integer.toString(listener.port)), listener.output);
		assertTrue(listener.output.contains("connection success"), listener.output);
		// Nothing listens on port 1 here, so the connection fails and the action exits with 1.
		assertEquals(1, cli("-action", "check-connection", "-server", "localhost", "-port", "1"));
	}

	@Test
	void downtimeAddsARuleForEachInstanceOfTheServerOnlyForARange() throws Exception {
		// The shared start date, start time and end date; only the end time differs between the
		// two calls.
		String[] range = {"-start-date", "2027-01-01", "-start-time", "10:00:00", "-end-date", "2027-01-01"};
		// An end time of 09:00 is earlier than the 10:00 start on the same day, so the range is
		// refused with exit 1.
		assertEquals(1, cli(concat(new String[] {"-action", "downtime", "-server", "db-host", "-end-time", "09:00:00"}, range)));
		assertTrue(listener.output.contains("End date and time must be later"), listener.output);
		// With 12:00 the range is two hours long and the action ends with the CLI's done message.
		assertEquals(0, cli(concat(new String[] {"-action", "downtime", "-server", "db-host", "-end-time", "12:00:00"}, range)), listener.output);
		assertTrue(listener.output.contains(CliScript.DONE), listener.output);
	}

	/** Every rule moves by the hours and its calendar is built again: the seed's one-time rule of instance 1 began at 2026-12-20 22:00. */
	@Test
	void downtimeUpdateMovesEveryRuleAndItsCalendarByTheOffset() throws Exception {
		// Without -offset, the action exits with 1 and names the missing argument.
		assertEquals(1, cli("-action", "downtime-update"));
		assertTrue(listener.output.contains("argument (-offset) must be provided"), listener.output);
		// An offset of 2 hours moves the rule that began at 22:00 to 00:00 of the next day, the
		// earliest start that both queries below expect.
		assertEquals(0, cli("-action", "downtime-update", "-offset", "2"), listener.output);
		MainThread.setMainThread(true); // the checks read the main's database through the listener
		// The flag is reset in finally, so a failed assertion does not leave this test JVM marked
		// as the main.
		try {
			assertEquals("2026-12-21 00:00:00", Utils.selectQuery("select min(START_TIME) from PS_INDR_DOWNTIME_RULES where INSTANCE_ID = 1"));
			// The calendar built again from the moved rules must start at the same shifted time;
			// only rows not marked deleted count.
			assertEquals("2026-12-21 00:00:00", Utils.selectQuery("select min(INDC_START_TIME) from PS_INDC_DOWNTIME_CALENDAR"
					+ " where INDC_INCE_ID = 1 and INDC_DELETED = 'F'"));
		} finally {
			MainThread.setMainThread(false);
		}
	}

	@Test
	void dashboardIgnoreHandleAddsOnlyAKeyOfTheDashboard() throws Exception {
		// An unknown dashboard key is refused with exit 1 and a message naming it.
		assertEquals(1, cli("-action", "dashboard-ignore-handle", "-type", "add", "-proxy-alias", "main", "-dashboard-key", "nokey"));
		assertTrue(listener.output.contains("Dashboard key nokey was not found."), listener.output);
		// the focal point's own warehouse agent is on the dashboard under its server, product and installation
		assertEquals(0, cli("-action", "dashboard-ignore-handle", "-type", "add", "-proxy-alias", "main", "-dashboard-key", "localhost_PW_FP",
				"-expire-in-days", "2"), listener.output);
	}

	@Test
	void extricateWritesTheSetupParametersOfAnInstance() throws Exception {
		Path out = temp.resolve("extricate.xml");
		// A single instance's extricate takes its technology, machine name and instance name; the
		// file then names the setup process for JE and the instance's J2EE type.
		assertEquals(0, cli("-action", "extricate", "-technology", "JE", "-instance-server-machine-name", "app-host", "-instance-name", "shop-jvm",
				"-output-file", out.toString()), listener.output);
		String parameters = read(out);
		assertTrue(parameters.contains("<parameter name=\"setup-process\" value=\"apptier-JE\" />"), parameters);
		assertTrue(parameters.contains("<parameter name=\"j2ee-type\" value=\"Tomcat\" />"), parameters);
	}

	/** The second server holds the same communication keys (infra/listener/etc/crypt) as this main; the down one fails. */
	@Test
	void communicationKeyVerifyComparesTheKeysOfEachServerButTheMain() throws Exception {
		// localhost is not reported and the second server's keys match; the server on port 1
		// fails, yet the action still exits with 0.
		assertEquals(0, cli("-action", "communication-key-verify", "-servers", "localhost,127.0.0.1,127.0.0.2"), listener.output);
		assertTrue(listener.output.contains("Server 127.0.0.1 ok"), listener.output);
		assertTrue(listener.output.contains("Server 127.0.0.2 failure") && !listener.output.contains("Server localhost"), listener.output);
	}

	@Test
	void encryptDistributeSkipsTheMainAndWarnsOfAServerItCannotUpdate() throws Exception {
		// The unreachable server is only warned of: the action exits with 0 and ends with its done
		// message, and localhost is never updated.
		assertEquals(0, cli("-action", "encrypt-distribute"), listener.output);
		assertTrue(listener.output.contains("Server 127.0.0.2 is down."), listener.output);
		assertTrue(!listener.output.contains("Updating server localhost") && listener.output.contains("Servers update done"), listener.output);
	}

	/** An update package: a folder an update, with its manifest and resources, as the update loader reads it. */
	@Test
	void anUpdateIsLoadedPreparedAndInstalledOnTheServersThatNeedIt() throws Exception {
		// The package is a zip with one update folder, UPDTEST1, holding its manifest and its
		// English resources.
		Path zip = temp.resolve("updates.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// The manifest lists version 9.6.3, filters servers by agent product code IN and
			// installation code FP, and names a predefined update class made for tests.
			entry(out, "UPDTEST1/manifest.xml", "<manifest><hidden>false</hidden><versions><version>9.6.3</version></versions><packages/>"
					+ "<server-filter><agent product-code=\"IN\" installation-code=\"FP\"/></server-filter>"
					+ "<update-class type=\"predefined\" name=\"com.sydalia.infra.update.core.install.UpdateClassForTests\"/></manifest>");
			entry(out, "UPDTEST1/resources_en.xml", "<update><release-time>2026-12-01 00:00:00</release-time><title>Test update</title>"
					+ "<product>IN</product><description>An update of the infrastructure</description></update>");
		}
		// After loading, the update's folder in the distribution source must hold all_ready.txt.
		assertEquals(0, cli("-action", "i3-update-load", "-zip-file", zip.toString()), listener.output);
		assertTrue(Files.exists(listener.root.resolve("products/i3fp/distribution_source/UPDTEST1/all_ready.txt")));

		Path servers = temp.resolve("servers.xml");
		// The id is given in lower case here and upper case below, and both calls find UPDTEST1.
		String[] getServers = {"-action", "i3-update-get-servers", "-updates-ids", "updtest1", "-output-file", servers.toString()};
		assertEquals(0, cli(getServers), listener.output);
		// localhost, under the main proxy, must need the update as MANDATORY.
		assertTrue(read(servers).contains("<name>localhost</name><proxy>main</proxy><status-code>MANDATORY</status-code>"), read(servers));

		// the update class asks for an action item before the install, which waits until it is performed, and leaves another after it
		assertEquals(0, cli("-action", "i3-update-prepare", "-updates-ids", "UPDTEST1", "-servers", "localhost"), listener.output);
		assertTrue(listener.output.contains("Pre-update action items required"), listener.output);
		// Marking the open action items performed lets the waiting install go ahead.
		assertEquals(0, cli("-action", "action-item-handle", "-type", "performed"), listener.output);
		assertEquals(0, cli("-action", "i3-update-install", "-updates-ids", "UPDTEST1", "-servers", "localhost"), listener.output);
		assertTrue(listener.output.contains("Post-update action items produced"), listener.output);
	}

	@Test
	void instanceApptierAssociatesAnInstanceWithATierOfAnotherEnvironmentOnceAndDissociatesIt() throws Exception {
		// The same tier arguments serve three calls: associate succeeds, the repeated associate
		// exits with 1 because the pair exists, and dissociate then removes it again.
		String[] tier = {"-technology", "JE", "-instance-server-machine-name", "app-host", "-instance-name", "billing-jvm", "-apptier-name",
				"Application", "-environment-name", "Production"};
		assertEquals(0, cli(concat(new String[] {"-action", "instance-apptier", "-type", "ASSOCIATE"}, tier)), listener.output);
		assertEquals(1, cli(concat(new String[] {"-action", "instance-apptier", "-type", "ASSOCIATE"}, tier)));
		assertTrue(listener.output.contains("instance already exists in the application"), listener.output);
		assertEquals(0, cli(concat(new String[] {"-action", "instance-apptier", "-type", "DISSOCIATE"}, tier)), listener.output);
	}

	@Test
	void theMainsOwnProxyIsNeverDetached() throws Exception {
		// The main's own proxy alias is refused with exit 1.
		assertEquals(1, cli("-action", "detach", "-alias", "main"));
		assertTrue(listener.output.contains("the main's proxy main cannot be detached"), listener.output);
	}

	/** The proxy logs the user in itself (the login module of products/i3fp/login/jaas.config), then becomes its own main. */
	@Test
	void forcedDetachOnProxyMakesTheLoggedInProxyItsOwnMain() throws Exception {
		// run is given the user and a wrong clear password, so the login fails and the action
		// exits with 1, naming FailedLoginException.
		assertEquals(1, listener.run(listener.root, "-action", "forced-detach-on-proxy", "-i3-user", "admin", "-i3-clear-password", "wrong"));
		assertTrue(listener.output.contains("FailedLoginException"), listener.output);
		// Through cli the login succeeds and the detach issues action items.
		assertEquals(0, cli("-action", "forced-detach-on-proxy"), listener.output);
		assertTrue(listener.output.contains("Action items were issued."), listener.output);
		// Afterwards, the registry's main details point at this listener itself: localhost on its
		// own port.
		String main = read(listener.root.resolve("products/i3fp/registry/products/infrastructure/main/main-details.xml"));
		assertTrue(main.contains("<host>localhost</host>") && main.contains("<port>" + listener.port + "</port>"), main);
	}

	/**
	 * Writes one text entry in UTF-8; closeEntry must come before the next putNextEntry.
	 */
	private static void entry(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		OutputStream out = zip;
		out.write(text.getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
	}

	/**
	 * Joins two arrays in order: copyOf makes an array of the total length holding the first
	 * array, and arraycopy fills the rest with the second; 6 and 6 items give 12.
	 */
	private static String[] concat(String[] first, String[] second) {
		String[] all = java.util.Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
