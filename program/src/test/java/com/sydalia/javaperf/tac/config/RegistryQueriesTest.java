/*
 * Tests four configuration queries against one shared i3 root. start builds the root, starts a
 * RunningListener on it, appends database rows and writes the registry XML files once for every
 * test. Each test then runs a query tool's main through InstalledHome.run, with I3_ROOT_FOLDER set
 * to that root, or calls HSQLQuery directly, and checks the file the query writes. Each test
 * writes into its own subfolder of dir, so the tests do not clash on the shared root. stop shuts
 * the listener once, after all tests.
 */
package com.sydalia.javaperf.tac.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.config.ext.HSQLLoaderImpl;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TAC configuration queries that the collector runs on start (the tools each by its main) read
 * the focal point's registry and instances through the platform listener on a copy of the
 * installed root.
 */
class RegistryQueriesTest {

	@TempDir
	static Path dir;
	/**
	 * The i3 root, under dir, given both to the listener and to the tools as I3_ROOT_FOLDER.
	 */
	static Path root;
	static RunningListener listener;

	/**
	 * Parent folders are created first, so the deep registry paths below need no setup of their
	 * own.
	 */
	private static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, text.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@BeforeAll
	static void start() throws Exception {
		root = dir.resolve("i3root");
		Files.createDirectories(root);
		// The listener is built before the append below, which opens i3.script with APPEND alone
		// and so fails unless the script already exists.
		listener = new RunningListener(root);
		// a web instance of the Production environment, and shop-jvm in a smartlink environment (the
		// database opens on the first query)
		Files.write(root.resolve("products/dbms/db/i3.script"), ("INSERT INTO IN_INSTANCES VALUES(40,40,1,'shop-site','WW',2,'Apache','T',NULL,NULL,NULL,'F','T',20,'','','','')\n"
				+ "INSERT INTO IN_APPTIERS VALUES(40,40,1,'Web',1,1,0,'WW',3,'WEB','T',1,1,'',0,0,'F')\n"
				+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(40,40,'F')\n"
				+ "INSERT INTO IN_ENVIRONMENTS VALUES(3,3,'Shop',1,NULL,'SMT','AUT','F')\n"
				+ "INSERT INTO IN_APPTIERS VALUES(41,41,1,'Shop application',3,3,0,'JE',2,'AS','T',1,1,'',0,0,'F')\n"
				+ "INSERT INTO IN_INSTANCES_APPTIERS VALUES(2,41,'F')\n").getBytes("UTF-8"), StandardOpenOption.APPEND);
		// The files below sit at the registry paths that the queries read.
		Path registry = root.resolve("products/i3fp/registry");
		write(registry.resolve("products/insight/tac/tac.xml"), "<tac><hash_types/><folders><JE>/data/je</JE></folders></tac>");
		write(registry.resolve("products/insight/oa_servlet/oa_servlet.xml"),
				"<oa_servlet><record_types><forms_activity_record>FORMS</forms_activity_record></record_types></oa_servlet>");
		// Settings of instance app1 under host localhost; the OA query is expected to copy them to
		// app1/app1.xml.
		write(registry.resolve("instances/j2ee/localhost/app1/settings.xml"), "<settings><oa_collection_mode>servlet</oa_collection_mode></settings>");
		// method1 has two patterns and method2 has none; the expected TACPatterns.xml keeps only
		// checkout, with both patterns in this order.
		write(registry.resolve("instances/www/app-host/shop-site/data-patterns.xml"), "<data-patterns><urls><methods>"
				+ "<method1><name>checkout</name><patterns><pattern1>/shop/checkout*</pattern1><pattern2>/shop/pay*</pattern2></patterns></method1>"
				+ "<method2><name>none</name></method2></methods></urls></data-patterns>");
		// The expected TACPatterns.xml holds no method named all, so these patterns do not reach
		// it.
		write(registry.resolve("products/indepth-web/focal-point/data-patterns.xml"),
				"<data-patterns><urls><execute>false</execute><methods><method1><name>all</name><patterns><pattern1>*</pattern1></patterns></method1></methods></urls></data-patterns>");
	}

	@AfterAll
	static void stop() throws Exception {
		listener.stop();
	}

	/**
	 * Starts the tool's main with the shared root and the given home as system properties; tests
	 * read index 1 of the result as the tool's output text.
	 */
	private static Object[] run(File home, String main, String... arguments) throws Exception {
		return InstalledHome.run(new String[] { "-DI3_ROOT_FOLDER=" + root, "-Dindepth.j2ee.home=" + home }, main, arguments);
	}

	@Test
	void tacQueryWritesTheRegistrysTacXml() throws Exception {
		File config = dir.resolve("tac").toFile();
		config.mkdirs();
		// This home is the test JVM's own indepth.j2ee.home, not a copy, since the tool writes
		// only into the folder it is given.
		run(new File(System.getProperty("indepth.j2ee.home")), TACQuery.class.getName(), config.getPath());
		assertTrue(read(new File(config, "tac.xml")).contains("<JE>/data/je</JE>"));

		// without the folder it only tells how to start it
		Object[] usage = run(new File(System.getProperty("indepth.j2ee.home")), TACQuery.class.getName());
		assertTrue(((String) usage[1]).contains("[configDir]"), (String) usage[1]);
	}

	@Test
	void oaTacQueryWritesTheServletSettingsAndEachListedInstancesFile() throws Exception {
		File config = dir.resolve("oa").toFile();
		// Only app1's folder exists; app2 is listed in servers.xml but has no folder and no
		// registry settings.
		new File(config, "app1").mkdirs();
		write(new File(config, "servers.xml").toPath(), "<servers><server><name>app1</name><path>" + new File(config, "app1")
				+ "</path></server><server><name>app2</name><path>" + new File(config, "app2") + "</path></server></servers>");
		run(new File(System.getProperty("indepth.j2ee.home")), OATACQuery.class.getName(), config.getPath());
		assertTrue(read(new File(config, "oa_servlet.xml")).contains("<forms_activity_record>FORMS</forms_activity_record>"));
		assertTrue(read(new File(config, "app1/app1.xml")).contains("<oa_collection_mode>servlet</oa_collection_mode>"));
		assertFalse(new File(config, "app2/app2.xml").exists()); // the registry holds nothing for it
	}

	@Test
	void tacPatternsQueryGroupsTheWebInstancesUrlPatternsByEnvironment() throws Exception {
		// A fresh copy of the installed home, so the query's config/TACPatterns.xml starts from
		// the copy's contents alone.
		File home = InstalledHome.copy(dir.resolve("patterns").toFile());
		run(home, TACPatternsQuery.class.getName());
		// All whitespace is removed so the comparison ignores formatting; this is why the
		// declaration reads xmlversion.
		String patterns = read(new File(home, "config/TACPatterns.xml")).replaceAll("\\s", "");
		// the seed's web instance of the Test environment, news-site, has no patterns
		assertEquals("<?xmlversion=\"1.0\"encoding=\"UTF-8\"?><Patterns><envid=\"1\"><method><name>checkout</name><patterns>"
				+ "<pattern>/shop/checkout*</pattern><pattern>/shop/pay*</pattern></patterns></method></env><envid=\"2\"/></Patterns>", patterns);
	}

	@Test
	void hsqlQueryWritesTheTacDomainOfTheJvmsInSmartlinkEnvironments() throws Exception {
		File home = InstalledHome.copy(dir.resolve("domain").toFile());
		// The query is given the home through BootstrapProperties; the finally removes it even
		// when the query throws, so later tests in this JVM do not see it.
		BootstrapProperties.getInstance().setProperty("indepth.j2ee.home", home.getPath());
		try {
			new HSQLQuery().query(); // as the collector does on start
		} finally {
			BootstrapProperties.getInstance().getProperties().remove("indepth.j2ee.home");
		}
		// The table is keyed by JVM name; members.get("shop-jvm") below relies on this.
		Hashtable members = HSQLLoaderImpl.loadDomainFile(new File(home, "config/TACDomain.xml"));
		assertEquals(1, members.size()); // billing-jvm's environment has no correlation type
		TACDomainMember shop = (TACDomainMember) members.get("shop-jvm");
		// SMT and AUT are the two type values of the Shop environment row added in start.
		assertEquals("SMT", shop.getTacType());
		assertEquals("AUT", shop.getTacApplication());
	}
}
