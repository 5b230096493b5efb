package com.sydalia.javaperf.tac.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TAC plug-in through the installed home: the plug-in manager loads it with the instrumenter,
 * whose configuration names TAC's web applications instrumenter; the servlet entry that a program
 * loads is planned for TAC and kept as an adaptive exclude, which the TAC manager writes to the
 * JVM's folder; with TAC for web applications on, its requests are recorded as TAC events.
 */
class TACPlugInTest {

	@TempDir
	Path precise;

	@Test
	void theServletEntriesThatAProgramLoadsAreWrittenAsAdaptiveExcludes() throws Exception {
		// Shop.doGet is the only servlet entry, so it is the only adaptive exclude.
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<class-instrumenter-config class-name='com.sydalia.javaperf.tac.TACWebAppsInstrumenter'/>"
			+ "<servlet-config><java-classes><java-class class-name='Shop'><methods><method name='doGet'/></methods>"
			+ "</java-class></java-classes></servlet-config>");
		Path jvm = j2ee.resolve("config/jvm1");
		// The program only constructs Shop and never calls doGet, so loading the class is enough
		// to plan the entry. args[0] is the JVM's folder that the file is written to.
		AgentProgram.run(precise, "Shop", "import javax.servlet.http.*;"
			+ "public class Shop extends HttpServlet {"
			+ "protected void doGet(HttpServletRequest request, HttpServletResponse response) {}"
			+ "public static void main(String[] args) { new Shop();"
			+ "com.sydalia.javaperf.tac.TACManagerFactory.getTACManager().writeAdaptiveExcludeFile(args[0]); } }", jvm.toString());

		// An entry is the class, the method and its JVM descriptor, followed by "#". Nothing else
		// is in the file.
		assertEquals("Shop.doGet(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V#",
			new String(Files.readAllBytes(jvm.resolve("tac.heatseeker.ignore")), StandardCharsets.UTF_8));
	}

	/**
	 * With the JVM's TAC domain row for web applications (WW1), a request to the servlet is one TAC
	 * event, written to a data file of the TAC folder of tac.xml; the servlet entry hands its request
	 * to the logger, whose URL hash tells the URIs apart.
	 */
	@Test
	void aRequestToTheServletIsRecordedInTheTACDataFile() throws Exception {
		// Without JDBC and with no code run per request, only JE_ data files are written.
		Path data = runShop(false, "", "JE_");

		String[] files = data.toFile().list();
		assertEquals(1, files.length);
		// The 7 is JVM_ID from the domain row that runShop writes.
		assertTrue(files[0].matches("JE_7_\\d+\\.tac"), files[0]);
		// the hashes of the request's URL and service, no activator, and its begin and end in the slice
		String[] events = new String(Files.readAllBytes(data.resolve(files[0])), StandardCharsets.UTF_8).split("\n");
		Set urls = new HashSet();
		for (String event : events) {
			// There are five fields: the URL hash, NULL for the missing activator, the service
			// hash, and the begin and end as decimals.
			assertTrue(event.matches("[^,]+,NULL,[^,]+,\\d+\\.\\d+,\\d+\\.\\d+"), event);
			urls.add(event.split(",")[0]);
		}
		// the requests alternate between two URIs
		assertEquals(2, urls.size(), String.join("\n", events));
	}

	/**
	 * With TAC for JDBC on, the statements that a request runs (HSQLDB here) are written too: each
	 * statement's hashes and times to a JE-jdbc data file, and its text, once, to a JE-jdbc XML file.
	 */
	@Test
	void theStatementsOfARequestAreRecordedInTheTACJDBCFiles() throws Exception {
		// The statement is prepared once and run twice on each request, so its second run repeats
		// the same text.
		Path data = runShop(true, "if (query == null) query = java.sql.DriverManager.getConnection(\"jdbc:hsqldb:mem:shop\", \"SA\", \"\")"
			+ ".prepareStatement(\"SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_USERS\"); query.executeQuery(); query.executeQuery();", "JE-jdbc_");

		String[] records = read(data, ".tac").split("\n");
		// runShop returns only once a JE-jdbc .tac file holds at least two lines.
		assertTrue(records.length >= 2, records.length + " records");
		// the hashes of the JVM's id and the statement's counter, no activator, the statement's hash, and its begin and end
		assertTrue(records[0].matches("[^,]+,NULL,[^,]+,\\d+\\.\\d+,\\d+\\.\\d+"), records[0]);
		String statements = read(data, ".xml");
		assertTrue(statements.startsWith("<rowset savvy=\"DB\" type=\"ACTION\">\n  <row>\n    <JH>")
			&& statements.contains("<SQL><![CDATA[SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_USERS]]></SQL>"), statements);
		// the same statement again is recorded without its text
		assertEquals(statements.indexOf("<SQL>"), statements.lastIndexOf("<SQL>"), statements);
	}

	private static String read(Path data, String extension) throws Exception {
		for (String file : data.toFile().list()) {
			// The extension is put after a backslash so that its dot is matched literally: ".tac"
			// gives the regex \.tac.
			if (file.matches("JE-jdbc_7_\\d+\\" + extension)) return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
		}
		throw new AssertionError("no JE-jdbc " + extension + " file");
	}

	/**
	 * With the JVM's TAC domain row for web applications (WW1), runs a program whose servlet answers
	 * requests for two URIs in turn, running the given code on each, until the TAC folder of tac.xml
	 * holds a data file of two records whose name starts with the prefix; returns that folder.
	 */
	private Path runShop(boolean jdbc, String request, String prefix) throws Exception {
		// test.xml is then overwritten with the instrumenter configuration below.
		// capture-param-index='0' hands doGet's first parameter, the request, to the logger.
		Path j2ee = AgentProgram.install(precise, "CallsToJDBC.xml", "test.xml");
		Files.write(j2ee.resolve("config/instrumenter/test.xml"), ("<instrumenter-config>"
			+ "<class-instrumenter-config class-name='com.sydalia.javaperf.tac.TACWebAppsInstrumenter'/>"
			+ "<servlet-config><java-classes><java-class class-name='Shop'><methods><method name='doGet' capture-param-index='0'/></methods>"
			+ "</java-class></java-classes></servlet-config></instrumenter-config>").getBytes(StandardCharsets.UTF_8));
		// The row's WW1 selects the tac_ww1 section of tac.xml, and JVM_ID 7 appears in the data
		// file names.
		Files.write(j2ee.resolve("config/TACDomain.xml"), ("<rows><row><JVM_NAME>jvm1</JVM_NAME><JVM_ID>7</JVM_ID><ENV_ID>1</ENV_ID>"
			+ "<TAC_TYPE>TAC</TAC_TYPE><TAC_APPLICATION>WW1</TAC_APPLICATION></row></rows>").getBytes(StandardCharsets.UTF_8));
		Files.write(j2ee.resolve("config/TACPatterns.xml"), "<patterns/>".getBytes(StandardCharsets.UTF_8));
		// with JDBC, a request's activator is its JVM's id and statement counter, and so is a statement's activated field
		Files.write(j2ee.resolve("config/tac.xml"), ("<tac><tac_ww1><JE order='1' jdbc='" + jdbc + "'><activated>session</activated>"
			+ (jdbc ? "<activator>caller</activator>" : "") + "<additional><id>service_request</id></additional></JE></tac_ww1>"
			+ (jdbc ? "<JE-JDBC order='1'><activated>statement_id</activated><additional><id>statement</id></additional></JE-JDBC>" : "<JE-JDBC order='1'/>")
			+ "<hash_types><session>url</session><caller>instance_id,counter</caller><statement_id>instance_id,counter</statement_id></hash_types>"
			+ "<folders><JE>products/insight/tac</JE></folders><max_files_in_folder>5</max_files_in_folder></tac>").getBytes(StandardCharsets.UTF_8));
		// The trim folder is made up front, as the loader writes the JVM's default trim file into
		// it.
		Files.createDirectories(j2ee.resolve("tac/tac_trim"));
		Path data = Files.createDirectories(precise.resolve("products/insight/tac"));
		// There are up to 600 requests 100 ms apart, about 60 s. Even counts ask for /shop/orders
		// and odd counts for /shop/cart. The loop stops once a prefix-named .tac file holds at
		// least two lines.
		String output = AgentProgram.run(precise, "Shop", "import java.io.*; import java.lang.reflect.*; import javax.servlet.http.*;"
			+ "public class Shop extends HttpServlet { static java.sql.PreparedStatement query; static int requests;"
			+ "protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {"
			+ "try { " + request + " } catch (Exception e) { throw new IOException(e.toString()); } }"
			+ "public static void main(String[] args) throws Exception {"
			// the collector's part: it turns the agent's logging on
			+ "com.sydalia.javaperf.log.CommandServer.setLoggerEnabled(true);"
			+ "HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Shop.class.getClassLoader(),"
			+ "new Class[] {HttpServletRequest.class}, new InvocationHandler() { public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "if (method.getName().equals(\"getRequestURI\")) return requests % 2 == 0 ? \"/shop/orders\" : \"/shop/cart\";"
			+ "if (method.getName().equals(\"getMethod\")) return \"GET\";"
			+ "return method.getReturnType() == int.class ? (Object) new Integer(0) : method.getReturnType() == boolean.class ? Boolean.FALSE : null; } });"
			+ "for (int i = 0; i < 600 && !written(new File(args[0]), args[1]); i++) { new Shop().doGet(request, null); requests++; Thread.sleep(100); } }"
			+ "static boolean written(File folder, String prefix) throws IOException { File[] files = folder.listFiles();"
			+ "for (int i = 0; i < files.length; i++) if (files[i].getName().startsWith(prefix) && files[i].getName().endsWith(\".tac\")"
			+ " && java.nio.file.Files.readAllLines(files[i].toPath()).size() >= 2) return true;"
			+ "return false; } }",
			data.toString(), prefix);
		// the logger gets the servlet's request, from which it reads the cookies and parameters
		assertFalse(output.contains("method_not_found"), output);
		return data;
	}
}
