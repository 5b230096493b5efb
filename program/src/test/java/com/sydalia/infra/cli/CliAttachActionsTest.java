package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.infra.generator.Utils;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's attach and detach actions: the focal point's main attaches a second main (the proxy),
 * whose listener runs on this machine from a root of its own, then is asked to detach it (the tests
 * run in their names' order: the attach first).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class CliAttachActionsTest {

	/**
	 * The proxy's database seed, edited before its listener starts, so that the listener loads the
	 * added rows.
	 */
	private static final String SCRIPT = "products/dbms/db/i3.script";
	/**
	 * The file where the proxy records the main it reports to; both tests read the main's port
	 * from it.
	 */
	private static final String MAIN_DETAILS = "products/i3fp/registry/products/infrastructure/main/main-details.xml";

	/**
	 * Shared by both tests: the forced detach works on the proxy that the attach test left
	 * attached.
	 */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	/**
	 * The proxy's rows of the kinds that the attach carries beside its servers and instances: a
	 * technology, installation type and product installation type of its own, an update of app-host,
	 * a licence row (no key: its encrypted fields hold none) and a limit violation, app-host added to
	 * ORCL's cluster, action items of its focal point joined by a dependency, a recommendation from
	 * shop-jvm, a custom application type with two connected tiers and an ignored dashboard item.
	 */
	private static final String PROXY_ROWS = "INSERT INTO IN_TECHNOLOGIES VALUES('PX','AS','T','T','I3','T','F')\n"
			+ "INSERT INTO IN_INSTALLATION_TYPES VALUES('PXAG','F','T',NULL,'F')\n"
			+ "INSERT INTO IN_PRODUCT_INSTALLATION_TYPES VALUES('JE','PXAG','F','F','F')\n"
			+ "INSERT INTO IN_UPDATES VALUES('PX-1',2,'T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_UPDATES_REQUIRED VALUES('PX-1',2)\n"
			+ "INSERT INTO IN_LICENSES VALUES(500,'app-host','JE','PXAG','F1','2026-01-01 00:00:00','2030-01-01 00:00:00','none','none')\n"
			+ "INSERT INTO PS_INLV_LIMIT_VIOLATION VALUES('PX','none',3,'2030-01-01 00:00:00')\n"
			+ "INSERT INTO IN_CLUSTER_SERVERS VALUES(2,1)\n"
			+ "INSERT INTO IN_ACTION_ITEMS VALUES(520,1,NULL,'F','IN','1',':|;SEPSEP',NULL,':|;SEPSEP',':|;SEPSEP','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_ACTION_ITEMS VALUES(521,1,2,'F','IN','1',':|;SEPSEP',NULL,':|;SEPSEP',':|;SEPSEP','2026-12-01 00:00:00')\n"
			+ "INSERT INTO IN_SPECIFIC_DEPENDENCIES VALUES(520,521)\n"
			+ "INSERT INTO IN_INSTALL_RECOMMENDS VALUES(510,2,'OR','SALES9','db-host','F',':|;SEPSEP','1')\n"
			+ "INSERT INTO IN_APPLICATION_TYPES VALUES(500,'Shop',NULL,'T')\n"
			+ "INSERT INTO IN_APPLICATION_APPTIERS VALUES(501,0,500,'JE','Front',0,0)\n"
			+ "INSERT INTO IN_APPLICATION_APPTIERS VALUES(502,0,500,'OR','Store',0,0)\n"
			+ "INSERT INTO IN_APPLICATION_CONNECTIONS VALUES(501,502)\n"
			+ "INSERT INTO IN_DASHBOARD_IGNORED_ITEMS VALUES(530,1,'app-host_JE_INBA','2030-01-01 00:00:00')\n";

	/** Counts, in the main's database, of the rows that the attach carries, and the counts after it. */
	private static final String[][] CARRIED = {
		{"select count(*) from IN_TECHNOLOGIES where TECHNOLOGY_ID = 'PX'", "1"},
		{"select count(*) from IN_INSTALLATION_TYPES where IT_ID = 'PXAG'", "1"},
		{"select count(*) from IN_PRODUCT_INSTALLATION_TYPES where TYPE_INSTALLATION = 'PXAG'", "1"},
		{"select count(*) from IN_UPDATES join IN_SERVERS on SERVER_ID = UPDATE_SERVER where UPDATE_CODE = 'PX-1' and SERVER_PROXY <> 1", "1"},
		{"select count(*) from IN_UPDATES_REQUIRED join IN_SERVERS on SERVER_ID = UPDATE_SERVER where UPDATE_CODE = 'PX-1' and SERVER_PROXY <> 1", "1"},
		{"select count(*) from IN_LICENSES where LS_INSTALLATION = 'PXAG'", "1"},
		{"select count(*) from PS_INLV_LIMIT_VIOLATION where INLV_LIMIT_CODE = 'PX'", "1"},
		{"select count(*) from IN_CLUSTER_SERVERS join IN_SERVERS on SERVER_ID = CS_SERVER join IN_CLUSTERS on CLUSTER_ID = CS_CLUSTER"
				+ " where SERVER_NAME = 'app-host' and CLUSTER_NAME = 'db-host_ORCL' and SERVER_PROXY <> 1 and CLUSTER_PROXY <> 1", "1"},
		{"select count(*) from IN_INSTANCE_DEPENDENCIES where DEPENDENCY_PROXY_ID <> 1", "1"},
		{"select count(*) from IN_SPECIFIC_DEPENDENCIES join IN_ACTION_ITEMS F on F.AI_ID = FIRST_ID join IN_ACTION_ITEMS S on S.AI_ID = SECOND_ID"
				+ " join IN_INSTANCES on INSTANCE_ID = S.AI_INSTANCE where F.AI_INSTANCE is null and INSTANCE_NAME = 'shop-jvm' and INSTANCE_PROXY <> 1", "1"},
		{"select count(*) from IN_INSTALL_RECOMMENDS join IN_INSTANCES on INSTANCE_ID = RECOMMEND_SOURCE where RECOMMEND_INSTANCE = 'SALES9' and INSTANCE_PROXY <> 1", "1"},
		{"select count(*) from IN_APPLICATION_CONNECTIONS join IN_APPLICATION_APPTIERS C on C.AA_ID = CONSUMER_ID join IN_APPLICATION_APPTIERS P"
				+ " on P.AA_ID = PRODUCER_ID join IN_APPLICATION_TYPES on AT_ID = C.AA_AT_ID where AT_NAME = 'Shop' and C.AA_NAME = 'Front' and P.AA_NAME = 'Store'", "1"},
		{"select count(*) from IN_DASHBOARD_IGNORED_ITEMS join IN_PROXIES on IN_PROXIES.PROXY_ID = IN_DASHBOARD_IGNORED_ITEMS.PROXY_ID"
				+ " where ITEM_KEY = 'app-host_JE_INBA' and EXPIRE = '2030-01-01 00:00:00' and PROXY_ALIAS = 'px'", "1"}};

	/**
	 * Static, because they are set once before all tests and read by each of them.
	 */
	private static int proxyPort;
	private static Path proxyRoot;
	private static Process proxy;

	/**
	 * The proxy's users carry an encrypted password, as the attach re-encrypts each one (the seed
	 * leaves some empty).
	 */
	@BeforeAll
	static void startTheProxysListener(@TempDir Path root) throws Exception {
		// A free port keeps the proxy's listener from clashing with the main's.
		proxyPort = InstalledRoot.freePort();
		proxyRoot = root;
		InstalledRoot.copy(root, proxyPort);
		Path script = root.resolve(SCRIPT);
		String rows = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
		// Reads the password stored for admin (user 1) from the seed.
		String admin = rows.replaceAll("(?s).*INSERT INTO IN_USERS VALUES\\(1,'admin','([^']*)'\\).*", "$1");
		// Each user row with an empty password gets admin's; the proxy rows are appended so they
		// load with the seed.
		Files.write(script, (rows.replaceAll("(INSERT INTO IN_USERS VALUES\\(\\d+,'[^']*',)''\\)", "$1'" + admin + "')") + PROXY_ROWS)
				.getBytes(StandardCharsets.UTF_8));
		// Started only after the script is written, since the listener loads its database from
		// that script.
		proxy = RunningListener.start(root, proxyPort, ListenerJavaMain.class);
	}

	@AfterAll
	static void stopTheProxysListener() throws Exception {
		proxy.destroy();
		// waitFor makes sure the proxy's process has ended before this method returns.
		proxy.waitFor();
	}

	/**
	 * The proxy's data goes into the main's tables, each kind of row joined to the main's copies of
	 * the rows it names; the proxy reports to the main; its instances keep it from being detached.
	 */
	@Test
	void attachMakesTheProxyReportToThisMainOnceAndDetachWaitsForItsInstances() throws Exception {
		// The attach is given the proxy's crypt folder under the proxy's root, and admin's clear
		// password for the proxy user.
		String[] attach = {"-action", "attach", "-server", "localhost", "-port", Integer.toString(proxyPort), "-alias", "px",
				"-folder", proxyRoot.resolve("infra/listener/etc/crypt").toString(), "-proxy-user", "admin", "-proxy-clear-password", "admin"};
		// The CLI's output is the failure message, so a failed attach shows what the CLI printed.
		assertEquals(0, listener.cli(listener.root, attach), listener.output);
		assertTrue(listener.output.contains(CliScript.DONE), listener.output);
		MainThread.setMainThread(true); // the checks read the main's database through the listener
		try {
			// Each count is the one expected after the attach; the joins check that carried rows
			// point at the main's copies, whose proxy is not 1.
			for (String[] carried : CARRIED) {
				assertEquals(carried[1], Utils.selectQuery(carried[0]), carried[0]);
			}
		} finally {
			MainThread.setMainThread(false);
		}
		String main = new String(Files.readAllBytes(proxyRoot.resolve(MAIN_DETAILS)), StandardCharsets.UTF_8);
		// The proxy now names the main's listener port as the main it reports to.
		assertTrue(main.contains("<port>" + listener.port + "</port>"), main);

		// A second attach of the same proxy fails with exit code 1.
		assertEquals(1, listener.cli(listener.root, attach));
		assertTrue(listener.output.contains("proxy is attached already"), listener.output);

		// Detach is refused while shop-jvm on app-host depends on the proxy, so px is still
		// attached for the next test.
		assertEquals(1, listener.cli(listener.root, "-action", "detach", "-alias", "px"));
		assertTrue(listener.output.contains("JE instance shop-jvm on server app-host") && listener.output.contains("depend on it"), listener.output);
	}

	/**
	 * The main's own proxy is refused; px leaves the main's tables at once, its servers removed and its
	 * instances marked deleted with their downtime rules gone, so that downtime-update moves the rules
	 * left; the proxy, not asked, still reports to the main.
	 */
	@Test
	void forcedDetachOnMainDeletesTheProxyFromTheMainsTablesOnly() throws Exception {
		// The alias main is the main's own proxy, which is always refused.
		assertEquals(1, listener.cli(listener.root, "-action", "forced-detach-on-main", "-alias", "main"));
		assertTrue(listener.output.contains("the main's proxy main cannot be detached"), listener.output);
		// Unlike the plain detach, the forced detach removes px even though its instances depend
		// on it.
		assertEquals(0, listener.cli(listener.root, "-action", "forced-detach-on-main", "-alias", "px"), listener.output);
		MainThread.setMainThread(true); // the checks read the main's database through the listener
		try {
			assertEquals("0", Utils.selectQuery("select count(*) from IN_PROXIES where PROXY_ALIAS = 'px'"));
			assertEquals("0", Utils.selectQuery("select count(*) from IN_SERVERS where SERVER_PROXY <> 1"));
			assertEquals("0", Utils.selectQuery("select count(*) from IN_INSTANCES where INSTANCE_PROXY <> 1 and INSTANCE_DELETED = 'F'"));
			assertEquals("0", Utils.selectQuery("select count(*) from PS_INDR_DOWNTIME_RULES join IN_INSTANCES"
					+ " on IN_INSTANCES.INSTANCE_ID = PS_INDR_DOWNTIME_RULES.INSTANCE_ID where INSTANCE_PROXY <> 1"));
		} finally {
			MainThread.setMainThread(false);
		}
		// downtime-update must still succeed with px's instances deleted and their downtime rules
		// gone.
		assertEquals(0, listener.cli(listener.root, "-action", "downtime-update", "-offset", "1"), listener.output);
		String main = new String(Files.readAllBytes(proxyRoot.resolve(MAIN_DETAILS)), StandardCharsets.UTF_8);
		// Only the main's tables change: the proxy, never asked, still names the main's port.
		assertTrue(main.contains("<port>" + listener.port + "</port>"), main);
	}
}
