package com.sydalia.javaperf.tac.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<class-instrumenter-config class-name='com.sydalia.javaperf.tac.TACWebAppsInstrumenter'/>"
			+ "<servlet-config><java-classes><java-class class-name='Shop'><methods><method name='doGet'/></methods>"
			+ "</java-class></java-classes></servlet-config>");
		Path jvm = j2ee.resolve("config/jvm1");
		AgentProgram.run(precise, "Shop", "import javax.servlet.http.*;"
			+ "public class Shop extends HttpServlet {"
			+ "protected void doGet(HttpServletRequest request, HttpServletResponse response) {}"
			+ "public static void main(String[] args) { new Shop();"
			+ "com.sydalia.javaperf.tac.TACManagerFactory.getTACManager().writeAdaptiveExcludeFile(args[0]); } }", jvm.toString());

		assertEquals("Shop.doGet(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V#",
			new String(Files.readAllBytes(jvm.resolve("tac.heatseeker.ignore")), StandardCharsets.UTF_8));
	}

	/**
	 * With the JVM's TAC domain row for web applications (WW1), a request to the servlet is one TAC
	 * event, written to a data file of the TAC folder of tac.xml.
	 */
	@Test
	void aRequestToTheServletIsRecordedInTheTACDataFile() throws Exception {
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<class-instrumenter-config class-name='com.sydalia.javaperf.tac.TACWebAppsInstrumenter'/>"
			+ "<servlet-config><java-classes><java-class class-name='Shop'><methods><method name='doGet'/></methods>"
			+ "</java-class></java-classes></servlet-config>");
		Files.write(j2ee.resolve("config/TACDomain.xml"), ("<rows><row><JVM_NAME>jvm1</JVM_NAME><JVM_ID>7</JVM_ID><ENV_ID>1</ENV_ID>"
			+ "<TAC_TYPE>TAC</TAC_TYPE><TAC_APPLICATION>WW1</TAC_APPLICATION></row></rows>").getBytes(StandardCharsets.UTF_8));
		Files.write(j2ee.resolve("config/TACPatterns.xml"), "<patterns/>".getBytes(StandardCharsets.UTF_8));
		Files.write(j2ee.resolve("config/tac.xml"), ("<tac><tac_ww1><JE order='1' jdbc='false'><activated>session</activated>"
			+ "<additional><id>service_request</id></additional></JE></tac_ww1><JE-JDBC order='1'/><hash_types><session>url</session></hash_types>"
			+ "<folders><JE>products/insight/tac</JE></folders><max_files_in_folder>5</max_files_in_folder></tac>").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(j2ee.resolve("tac/tac_trim"));
		Path data = Files.createDirectories(precise.resolve("products/insight/tac"));
		AgentProgram.run(precise, "Shop", "import java.lang.reflect.*; import javax.servlet.http.*;"
			+ "public class Shop extends HttpServlet {"
			+ "protected void doGet(HttpServletRequest request, HttpServletResponse response) {}"
			+ "public static void main(String[] args) throws Exception {"
			// the collector's part: it turns the agent's logging on
			+ "com.sydalia.javaperf.log.CommandServer.setLoggerEnabled(true);"
			+ "HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Shop.class.getClassLoader(),"
			+ "new Class[] {HttpServletRequest.class}, new InvocationHandler() { public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "if (method.getName().equals(\"getRequestURI\")) return \"/shop/orders\";"
			+ "if (method.getName().equals(\"getMethod\")) return \"GET\";"
			+ "return method.getReturnType() == int.class ? (Object) new Integer(0) : method.getReturnType() == boolean.class ? Boolean.FALSE : null; } });"
			+ "java.io.File folder = new java.io.File(args[0]);"
			+ "for (int i = 0; i < 600 && (folder.listFiles().length == 0 || folder.listFiles()[0].length() == 0); i++) {"
			+ "new Shop().doGet(request, null); Thread.sleep(100); } } }",
			data.toString());

		String[] files = data.toFile().list();
		assertEquals(1, files.length);
		assertTrue(files[0].matches("JE_7_\\d+\\.tac"), files[0]);
		// the hashes of the request's URL and service, no activator, and its begin and end in the slice
		String event = new String(Files.readAllBytes(data.resolve(files[0])), StandardCharsets.UTF_8).split("\n")[0];
		assertTrue(event.matches("[^,]+,NULL,[^,]+,\\d+\\.\\d+,\\d+\\.\\d+"), event);
	}
}
