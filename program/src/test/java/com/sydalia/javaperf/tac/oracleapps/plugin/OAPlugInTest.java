package com.sydalia.javaperf.tac.oracleapps.plugin;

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
		Path j2ee = AgentProgram.install(precise, "oa-test.xml");
		Files.write(j2ee.resolve("config/instrumenter/oa-test.xml"), ("<instrumenter-config>"
			+ "<class-instrumenter-config class-name='com.sydalia.javaperf.tac.oracleapps.OracleAppsInstrumenter'>"
			+ "<property name='oracleAppsPackage' value=''/><property name='loggerClassName' value='Forms'/>"
			+ "</class-instrumenter-config></instrumenter-config>").getBytes(StandardCharsets.UTF_8));
		String output = AgentProgram.run(precise, "Forms", "public class Forms {"
			+ "public static void connect(Object process, int pid) { System.out.println(\"connect \" + pid); }"
			+ "public static void dataToRunform(Object process, int pid) { System.out.println(\"data to \" + pid); }"
			+ "public static void main(String[] args) { RunformProcess process = new RunformProcess();"
			+ "process.connect(); process.dataToRunform(null, 3, null); } }"
			+ "class RunformProcess { private int mPID = 42; void connect() {}"
			+ "void dataToRunform(java.io.InputStream in, int length, javax.servlet.ServletContext context) {} }");

		assertTrue(output.contains("connect 42\ndata to 42\n"), output);
	}
}
