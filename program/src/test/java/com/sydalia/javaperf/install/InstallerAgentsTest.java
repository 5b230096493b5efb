/*
 * Starts each installer agent in a child JVM with a Detector type and a resource name, against a
 * temporary home. The home links the built home's installed plug-ins and holds a small
 * InstallerResources.xml, and the test compares the agent's standard output. The comm agent prints
 * a "+ " line for each detected server and version, each followed by SUCCESS. For a server listed
 * without versions, the command-line agent prints FAIL, then the error id and its text.
 */
package com.sydalia.javaperf.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's agents, started as the installer starts them (a java process with -type and
 * -resource), run the detector script on the installer resources of the home.
 */
class InstallerAgentsTest {

	@TempDir
	Path home;

	@BeforeEach
	void writeTheInstallerResources() throws Exception {
		// the installed plug-ins of the built home, which the agents' trace loads
		Files.createSymbolicLink(home.resolve("installed"), new File(System.getProperty("indepth.j2ee.home"), "installed").toPath().toAbsolutePath());
		// The detectors section holds two resources, appservers and broken, and each test picks
		// one with -resource. Error 4103 supplies the text printed for the failed detection.
		Path config = Files.createDirectories(home.resolve("install/config"));
		Files.write(config.resolve("InstallerResources.xml"), ("<resources><detectors>"
			+ "<appservers><server type='WEBLOGIC'><versions><version>10.3</version><version>12c</version></versions></server>"
			+ "<server type='TOMCAT'><versions><version>7.0</version></versions></server></appservers>"
			+ "<broken><server type='X'/></broken></detectors>"
			+ "<errors><error id='4103'>Detection failed.</error></errors></resources>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Standard output goes to out.txt and errors to err.txt in the home. The child must end within
	 * 60 seconds with status 0. Platform line separators are turned into \n so the expected text
	 * holds on any system.
	 */
	private String run(Class<?> agent, String resource) throws Exception {
		File out = home.resolve("out.txt").toFile();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Dindepth.j2ee.home=" + home, "-Dindepth.j2ee.installer.waitforinput=false",
			"-cp", System.getProperty("java.class.path"), agent.getName(), "-type", "Detector", "-resource", resource)
			.redirectOutput(out).redirectError(home.resolve("err.txt").toFile()).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
	}

	@Test
	void commAgentReportsEachDetectedServerAndItsVersions() throws Exception {
		// Each server line and each of its version lines is followed by its own SUCCESS line, and
		// the output ends with an empty line.
		assertEquals("+ WEBLOGIC\n+ SUCCESS\n+ 10.3\n+ SUCCESS\n+ 12c\n+ SUCCESS\n+ TOMCAT\n+ SUCCESS\n+ 7.0\n+ SUCCESS\n\n",
			run(I3CommAgent.class, "appservers"));
	}

	@Test
	void cmdLineAgentReportsTheScriptErrorOfAServerWithoutVersions() throws Exception {
		assertEquals("+FAIL\n+4103:Detection failed.\n+\n\n", run(I3CmdLineAgent.class, "broken"));
	}
}
