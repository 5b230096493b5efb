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

	private static final String SCRIPT = "products/dbms/db/i3.script";
	private static final String MAIN_DETAILS = "products/i3fp/registry/products/infrastructure/main/main-details.xml";

	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static int proxyPort;
	private static Path proxyRoot;
	private static Process proxy;

	/**
	 * The proxy's users carry an encrypted password, as the attach re-encrypts each one (the seed
	 * leaves some empty).
	 */
	@BeforeAll
	static void startTheProxysListener(@TempDir Path root) throws Exception {
		proxyPort = InstalledRoot.freePort();
		proxyRoot = root;
		InstalledRoot.copy(root, proxyPort);
		Path script = root.resolve(SCRIPT);
		String rows = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
		String admin = rows.replaceAll("(?s).*INSERT INTO IN_USERS VALUES\\(1,'admin','([^']*)'\\).*", "$1");
		Files.write(script, rows.replaceAll("(INSERT INTO IN_USERS VALUES\\(\\d+,'[^']*',)''\\)", "$1'" + admin + "')")
				.getBytes(StandardCharsets.UTF_8));
		proxy = RunningListener.start(root, proxyPort, ListenerJavaMain.class);
	}

	@AfterAll
	static void stopTheProxysListener() throws Exception {
		proxy.destroy();
		proxy.waitFor();
	}

	/** The proxy's data goes into the main's tables, the proxy reports to the main; its instances keep it from being detached. */
	@Test
	void attachMakesTheProxyReportToThisMainOnceAndDetachWaitsForItsInstances() throws Exception {
		String[] attach = {"-action", "attach", "-server", "localhost", "-port", Integer.toString(proxyPort), "-alias", "px",
				"-folder", proxyRoot.resolve("infra/listener/etc/crypt").toString(), "-proxy-user", "admin", "-proxy-clear-password", "admin"};
		assertEquals(0, listener.cli(listener.root, attach), listener.output);
		assertTrue(listener.output.contains(CliScript.DONE), listener.output);
		String main = new String(Files.readAllBytes(proxyRoot.resolve(MAIN_DETAILS)), StandardCharsets.UTF_8);
		assertTrue(main.contains("<port>" + listener.port + "</port>"), main);

		assertEquals(1, listener.cli(listener.root, attach));
		assertTrue(listener.output.contains("proxy is attached already"), listener.output);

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
		assertEquals(1, listener.cli(listener.root, "-action", "forced-detach-on-main", "-alias", "main"));
		assertTrue(listener.output.contains("the main's proxy main cannot be detached"), listener.output);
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
		assertEquals(0, listener.cli(listener.root, "-action", "downtime-update", "-offset", "1"), listener.output);
		String main = new String(Files.readAllBytes(proxyRoot.resolve(MAIN_DETAILS)), StandardCharsets.UTF_8);
		assertTrue(main.contains("<port>" + listener.port + "</port>"), main);
	}
}
