/*
 * Exercises the configuration objects that ConfigPlugIn creates over files in a temporary folder:
 * the server list, the .NET instance list, a JVM configuration written and read back, and Tomcat's
 * server.xml with its JDBC pools and HTTP connector. Each test writes its file first with the
 * write helper, and the saving tests read through a fresh object so that values come from disk.
 * Malformed XML surfaces as PersistenceException only when the server names are read, not when the
 * configuration is created.
 */
package com.sydalia.javaperf.lib.config.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.lib.config.ServerConfiguration;
import com.sydalia.javaperf.lib.config.TomcatServerConfiguration;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPlugInTest {

	/**
	 * Writes text in the platform's default encoding, replacing any existing file, and returns the
	 * file so the call can be nested.
	 */
	private static File write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	@Test
	void serverConfigurationReadsEachServerOfItsFile(@TempDir File dir) throws Exception {
		File file = write(new File(dir, "servers.xml"), "<servers>\n"
				+ "  <server><name>a</name><path>/opt/a</path></server>\n"
				+ "  <server><name>b</name></server>\n"
				+ "</servers>\n");
		ServerConfiguration servers = new ConfigPlugIn().createServerConfiguration(file);

		Set names = new HashSet();
		for (Iterator i = servers.getServerNames(); i.hasNext();) names.add(i.next());
		assertEquals(2, names.size());
		assertTrue(names.contains("a") && names.contains("b"));
		assertEquals("/opt/a", servers.getServerPath("a"));
		// A server without a path element answers an empty string, not null.
		assertEquals("", servers.getServerPath("b"));
	}

	@Test
	void dotNetInstancesAreReadFromAttributes(@TempDir File dir) throws Exception {
		File file = write(new File(dir, "instances.xml"),
				"<instances><instance id=\"1\" name=\"web1\"/><instance id=\"2\" name=\"app1\"/></instances>");
		Set ids = new HashSet();
		for (Iterator i = new ConfigPlugIn().createDotNetInstancesConfiguration(file).getInstancesIds(); i.hasNext();) ids.add(i.next());
		assertEquals(new HashSet(java.util.Arrays.asList(new String[] {"1", "2"})), ids);
	}

	@Test
	void aFileThatIsNoXMLFailsWithPersistenceException(@TempDir File dir) throws Exception {
		File file = write(new File(dir, "servers.xml"), "<servers><server>");
		// Creating the configuration does not fail on the broken file; the failure shows up on the
		// first read below.
		ServerConfiguration servers = new ConfigPlugIn().createServerConfiguration(file);
		assertThrows(PersistenceException.class, () -> servers.getServerNames());
	}

	@Test
	void jvmConfigurationWritesItsValuesAndReadsThemBack(@TempDir File dir) throws Exception {
		File file = new File(dir, "jvm1.xml");
		// A JVM configuration over a file that does not exist yet starts with defaults, among them
		// an aggregation interval of 30.
		JVMConfiguration written = (JVMConfiguration) new ConfigPlugIn().createJVMConfiguration(file, "jvm1");
		assertEquals(30, written.getAggInterval());
		written.setHostname("host1");
		written.setVendor("SUN");
		written.setAggInterval(60);
		written.setTopNSql(7);
		written.setMaxStackDepth(64);
		com.sydalia.javaperf.lib.config.LearnModeConfiguration learnMode = written.getLearnModeConfiguration();
		learnMode.setRestDurationSec(600);
		// The changed learn mode object is handed back before write(), so the rest duration is
		// part of what is written.
		written.setLearnModeconfiguration(learnMode);
		written.write();

		// A new JVMConfiguration over the same file shows the values come from disk, not from the
		// first object's state.
		JVMConfiguration read = new JVMConfiguration(file, "jvm1");
		assertEquals("host1", read.getHostName());
		assertEquals(60, read.getAggInterval());
		assertEquals(7, read.getTopNSql());
		assertEquals(64, read.getMaxStackDepth());
		// learn-mode times are read back in the units they were written in
		assertEquals(600, read.getLearnModeConfiguration().getRestDurationSec());
		// The sampling interval was never set, so 500 is the default carried through the write and
		// read.
		assertEquals(500, read.getLearnModeConfiguration().getSamplingIntervalMS());
	}

	@Test
	void tomcatConfigurationChangesThePoolURLAndConnector(@TempDir File dir) throws Exception {
		File file = write(new File(dir, "server.xml"), "<Server><Service>"
				+ "<Connector port=\"8080\"/>"
				+ "<Resource name=\"jdbc/pool\" type=\"javax.sql.DataSource\"/>"
				+ "<ResourceParams name=\"jdbc/pool\">"
				+ "<parameter><name>driverClassName</name><value>oracle.jdbc.driver.OracleDriver</value></parameter>"
				+ "<parameter><name>url</name><value>jdbc:oracle:thin:@db1:1521:ORCL</value></parameter>"
				+ "</ResourceParams></Service></Server>");
		TomcatServerConfiguration tomcat = new ConfigPlugIn().createTomcatServerConfiguration(file);
		// From driver oracle.jdbc.driver.OracleDriver and URL jdbc:oracle:thin:@db1:1521:ORCL the
		// pool yields database oracle, host db1 and SID ORCL.
		assertEquals("jdbc/pool", tomcat.getPoolNames().next());
		assertEquals("oracle", tomcat.getDatabase("jdbc/pool"));
		assertEquals("db1", tomcat.getHost("jdbc/pool"));
		assertEquals("ORCL", tomcat.getSSID("jdbc/pool"));
		assertEquals("8080", tomcat.getHttpPort());

		// Changing the port rewrites only that part of the URL: 1521 becomes 1600 in the saved
		// file, with host and SID kept.
		tomcat.setPort("jdbc/pool", 1600);
		tomcat.setHttpsEnabled(true);
		tomcat.save();

		TomcatServerConfiguration saved = new ConfigPlugIn().createTomcatServerConfiguration(file);
		assertEquals("jdbc:oracle:thin:@db1:1600:ORCL", saved.getURL("jdbc/pool"));
		assertEquals(1600, saved.getPort("jdbc/pool"));
		assertTrue(saved.getHttpsEnabled());
		// A pool name that is absent answers -1 as port.
		assertEquals(-1, saved.getPort("jdbc/none"));
	}

	@Test
	void aMySQLPoolKeepsTheParametersOfItsURLWhenSaved(@TempDir File dir) throws Exception {
		File file = write(new File(dir, "server.xml"), "<Server><Resource name=\"jdbc/a\" type=\"javax.sql.DataSource\"/><ResourceParams name=\"jdbc/a\">"
				+ "<parameter><name>driverClassName</name><value>x</value></parameter><parameter><name>url</name><value>x</value></parameter></ResourceParams></Server>");
		TomcatServerConfiguration tomcat = new ConfigPlugIn().createTomcatServerConfiguration(file);
		// Switching the database to mysql rebuilds the URL, which after saving must end with the
		// Unicode, encoding and reconnect parameters.
		tomcat.setDatabase("jdbc/a", "mysql");
		tomcat.save();
		assertTrue(new ConfigPlugIn().createTomcatServerConfiguration(file).getURL("jdbc/a").endsWith("?useUnicode=true&characterEncoding=UTF-8&autoReconnect=true"));
	}

	@Test
	void theTomcatMainTriesAPortOnTheFirstPoolWithoutSavingAndNeedsAPool(@TempDir File dir) throws Exception {
		String xml = "<Server><Resource name=\"jdbc/a\" type=\"javax.sql.DataSource\"/><Resource name=\"jdbc/b\" type=\"javax.sql.DataSource\"/>"
				+ "<ResourceParams name=\"jdbc/a\"><parameter><name>url</name><value>jdbc:mysql://db1:3306/x</value></parameter></ResourceParams></Server>";
		File file = write(new File(dir, "server.xml"), xml);
		// main works on the file, yet the file must stay byte for byte as written, since main only
		// tries a port and does not save.
		com.sydalia.javaperf.lib.config.plugin.TomcatServerConfiguration.main(new String[] { file.getPath() });
		assertEquals(xml, new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));

		File empty = write(new File(dir, "empty.xml"), "<Server/>");
		// A server.xml without any Resource makes main throw NoSuchElementException.
		assertThrows(java.util.NoSuchElementException.class,
				() -> com.sydalia.javaperf.lib.config.plugin.TomcatServerConfiguration.main(new String[] { empty.getPath() }));
	}
}
