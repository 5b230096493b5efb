package com.sydalia.javaperf.install.actionitems;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.install.I3CmdLineAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's action items, asked for through the command-line agent as the installer asks:
 * the post-install items of the installed server's vendor and version, for this operating system,
 * with the installer's values put in; an item list that the input cannot select reports its error.
 */
class ActionItemsTest {

	@TempDir
	Path home;

	@Test
	void listsThePostInstallItemsOfTheServerForThisSystem() throws Exception {
		// The agent's trace loads the plug-ins from the built home, so indepth.j2ee.home must be
		// set for the test JVM.
		Files.createSymbolicLink(home.resolve("installed"), new File(System.getProperty("indepth.j2ee.home"), "installed").toPath().toAbsolutePath());
		Files.write(Files.createDirectories(home.resolve("install/config")).resolve("InstallerResources.xml"), ("<resources><action_items><post_install>"
			+ "<app_server type='TOMCAT'><versions><version><id>10.3</id><action_item resource_id='5000'>Tomcat item.</action_item></version></versions></app_server>"
			+ "<app_server type='WEBLOGIC'><versions><version><id>10.3</id>"
			+ "<action_item resource_id='5001'>Add the agent to the start script of %SERVER%.<param name='SERVER' scope='i3'/></action_item>"
			+ "<action_item resource_id='5002' os_family='" + (File.separatorChar == '/' ? "windows" : "unix") + "'>Other system's item.</action_item>"
			+ "<action_item resource_id='5003'>Restart the server.</action_item></version></versions></app_server>"
			+ "</post_install></action_items><errors><error id='4101'>Action items failed.</error></errors></resources>").getBytes(StandardCharsets.UTF_8));
		String[] options = {"-Dindepth.j2ee.home=" + home};
		String[] arguments = {"-type", "ActionItem", "-resource", "post_install", "-APP_SERVER_VENDOR", "WEBLOGIC", "-APP_SERVER_VERSION", "10.3", "-SERVER", "wls1"};

		// The cluster and view arguments produce the numbered list, with two spaces after each
		// number. %SERVER% is filled from -SERVER because its param has i3 scope.
		Object[] run = InstalledHome.run(options, I3CmdLineAgent.class.getName(), concat(arguments, "-IS_FIRST_CLUSTER_INSTANCE", "true", "-view", "on"));

		assertEquals("1.  Add the agent to the start script of wls1.\n2.  Restart the server.\n\n", lines((String) run[1]));
		// The same request without those two arguments selects no list and reports error 4101.
		assertEquals("+FAIL\n+4101:Action items failed.\n+\n\n", lines((String) InstalledHome.run(options, I3CmdLineAgent.class.getName(), arguments)[1]));
	}

	private static String[] concat(String[] first, String... more) {
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/** The agent's own lines, without the trace's and the logging library's. */
	private static String lines(String output) {
		// Line ends are normalized first so the "\n" in the pattern also matches on Windows. Each
		// removed line is taken with its newline.
		return output.replace(System.lineSeparator(), "\n").replaceAll("(?m)^(PSJE\\[|log4j:|\\s+at |java\\.|\\.\\.\\.).*\n", "");
	}
}
