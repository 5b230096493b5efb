package com.sydalia.javaperf.tac.oracleapps.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.AgentProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Oracle Apps plug-in through the installed home: the plug-in manager loads it with the
 * instrumenter, whose configuration names its instrumenter (with the forms package and logger of
 * the program); the forms runtime process that a program runs hands its process id to the logger
 * when it connects and when it gets data.
 */
class OAPlugInTest {

	@TempDir
	Path precise;

	@Test
	void theFormsProcessOfAProgramReportsItsProcessIdToTheLogger() throws Exception {
		// An empty oracleAppsPackage lets the instrumenter match classes of the default package.
		// Naming the program's Forms as the logger means its connect and dataToRunform print what
		// the logger would be handed.
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<class-instrumenter-config class-name='com.sydalia.javaperf.tac.oracleapps.OracleAppsInstrumenter'>"
			+ "<property name='oracleAppsPackage' value=''/><property name='loggerClassName' value='Forms'/>"
			+ "</class-instrumenter-config>");
		// RunformProcess keeps its id in the private field mPID, set to 42. dataToRunform is given
		// an InputStream, an int and a ServletContext, so a Forms method of the same name and an
		// int argument can receive its calls.
		String output = AgentProgram.run(precise, "Forms", "public class Forms {"
			+ "public static void connect(Object process, int pid) { System.out.println(\"connect \" + pid); }"
			+ "public static void dataToRunform(Object process, int pid) { System.out.println(\"data to \" + pid); }"
			+ "public static void main(String[] args) { RunformProcess process = new RunformProcess();"
			+ "process.connect(); process.dataToRunform(null, 3, null); } }"
			+ "class RunformProcess { private int mPID = 42; void connect() {}"
			+ "void dataToRunform(java.io.InputStream in, int length, javax.servlet.ServletContext context) {} }");

		// Both calls report 42, the process's mPID, and not the 3 passed to dataToRunform.
		assertTrue(output.contains("connect 42\ndata to 42\n"), output);
	}

	/**
	 * With the JVM in forms servlet mode, the servlet planner's entry on the forms listener servlet
	 * is taken over by the Oracle Apps logger: a session's requests make one event, recorded in the
	 * JVM's data file once the session stops (its first request only connects the forms process).
	 */
	@Test
	void aFormsSessionIsRecordedInTheDataFileWhenItStops() throws Exception {
		// An empty servletPackage lets the instrumenter find ListenerServlet in the default
		// package. The servlet planner plans its doPost entry.
		Path j2ee = AgentProgram.installWithConfiguration(precise,
			"<planner-config class-name='com.sydalia.javaperf.instrument.planner.ServletPlanner'/>"
			+ "<class-instrumenter-config class-name='com.sydalia.javaperf.tac.oracleapps.OracleAppsInstrumenter'>"
			+ "<property name='oracleAppsPackage' value=''/><property name='servletPackage' value=''/></class-instrumenter-config>"
			+ "<servlet-config><java-classes><java-class class-name='ListenerServlet'><methods><method name='doPost'/></methods>"
			+ "</java-class></java-classes></servlet-config>");
		// The record's fields, in this order, give the line "s1,42,240".
		Files.write(j2ee.resolve("config/oa_servlet.xml"), ("<oa_servlet><record_types><forms_activity_record>session_id,forms_pid,bytes"
			+ "</forms_activity_record></record_types><folders><JE>products/insight/oa</JE></folders><max_files_in_folder>5</max_files_in_folder>"
			+ "</oa_servlet>").getBytes(StandardCharsets.UTF_8));
		Files.write(j2ee.resolve("config/jvm1/jvm1.xml"), "<jvm1><oa_collection_mode>forms_servlet</oa_collection_mode></jvm1>".getBytes(StandardCharsets.UTF_8));
		// The folder sits under precise because the JE folder of oa_servlet.xml is relative.
		Path data = Files.createDirectories(precise.resolve("products/insight/oa"));
		// The first doPost makes the session and connects its process, and the second stops it,
		// which writes the record. Each request states 120 bytes and the session id s1 in its
		// query string. The program then waits up to 600 × 100 ms, about 60 s, for a non-empty
		// file in args[0].
		AgentProgram.run(precise, "Forms", "import java.lang.reflect.*; import javax.servlet.http.*;"
			+ "public class Forms { public static void main(String[] args) throws Exception {"
			// the collector's part: it turns the agent's logging on
			+ "com.sydalia.javaperf.log.CommandServer.setLoggerEnabled(true);"
			+ "HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(Forms.class.getClassLoader(),"
			+ "new Class[] {HttpServletRequest.class}, new InvocationHandler() { public Object invoke(Object proxy, Method method, Object[] arguments) {"
			+ "if (method.getName().equals(\"getQueryString\")) return \"JServSessionIdforms=s1\";"
			+ "if (method.getName().equals(\"getMethod\")) return \"POST\";"
			+ "if (method.getName().equals(\"getContentLength\")) return new Integer(120);"
			+ "return method.getReturnType() == int.class ? (Object) new Integer(0) : method.getReturnType() == boolean.class ? Boolean.FALSE : null; } });"
			+ "ListenerServlet servlet = new ListenerServlet(); servlet.doPost(request, null); servlet.doPost(request, null);"
			+ "java.io.File folder = new java.io.File(args[0]);"
			+ "for (int i = 0; i < 600 && !written(folder); i++) Thread.sleep(100); }"
			+ "static boolean written(java.io.File folder) { for (java.io.File file : folder.listFiles()) if (file.length() > 0) return true; return false; } }"
			+ "class ListenerServlet extends HttpServlet { RunformSession session;"
			+ "public void doPost(HttpServletRequest request, HttpServletResponse response) {"
			+ "if (session == null) { session = new RunformSession(); session.mRunform.connect(); } else session.stop(request); } }"
			+ "class RunformSession { RunformProcess mRunform = new RunformProcess(); void stop(HttpServletRequest request) {} }"
			+ "class RunformProcess { private int mPID = 42; void connect() {} }", data.toString());

		// the data file may roll over to a new, empty one while the program waits
		String[] files = data.toFile().list((folder, name) -> new java.io.File(folder, name).length() > 0);
		// Only non-empty files are counted, so exactly one file holds the session.
		assertEquals(1, files.length);
		assertTrue(files[0].matches("JE_OA_SRVLT_jvm1_\\d+\\.joa"), files[0]);
		// the session's process, and the bytes of both its requests
		assertEquals("s1,42,240\n", new String(Files.readAllBytes(data.resolve(files[0])), StandardCharsets.UTF_8));
	}
}
