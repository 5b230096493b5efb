package com.sydalia.javaperf.tac.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * JVM's folder.
 */
class TACPlugInTest {

	@TempDir
	Path precise;

	@Test
	void theServletEntriesThatAProgramLoadsAreWrittenAsAdaptiveExcludes() throws Exception {
		Path j2ee = AgentProgram.install(precise, "tac-test.xml");
		Files.write(j2ee.resolve("config/instrumenter/tac-test.xml"), ("<instrumenter-config>"
			+ "<class-instrumenter-config class-name='com.sydalia.javaperf.tac.TACWebAppsInstrumenter'/>"
			+ "<servlet-config><java-classes><java-class class-name='Shop'><methods><method name='doGet'/></methods>"
			+ "</java-class></java-classes></servlet-config></instrumenter-config>").getBytes(StandardCharsets.UTF_8));
		Path jvm = j2ee.resolve("config/jvm1");
		AgentProgram.run(precise, "Shop", "import javax.servlet.http.*;"
			+ "public class Shop extends HttpServlet {"
			+ "protected void doGet(HttpServletRequest request, HttpServletResponse response) {}"
			+ "public static void main(String[] args) { new Shop();"
			+ "com.sydalia.javaperf.tac.TACManagerFactory.getTACManager().writeAdaptiveExcludeFile(args[0]); } }", jvm.toString());

		assertEquals("Shop.doGet(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V#",
			new String(Files.readAllBytes(jvm.resolve("tac.heatseeker.ignore")), StandardCharsets.UTF_8));
	}
}
