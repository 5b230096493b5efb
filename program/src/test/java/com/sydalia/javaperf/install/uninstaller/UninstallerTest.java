/*
 * Drives the command-line agent through two uninstalls. Each is an Uninstaller run that executes
 * the commands listed for installation type FP, followed by an ActionItem run for the uninstall
 * resource whose output depends on which commands failed. With app2 listed in servers.xml and its
 * folder present, both commands succeed, and only the Default item is printed. After servers.xml
 * is deleted, the uninstall of app1 leaves its folder in place. The action items then print the
 * item tied to the servers command before the Default one.
 */
package com.sydalia.javaperf.install.uninstaller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.javaperf.InstalledHome;
import com.sydalia.javaperf.install.I3CmdLineAgent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer's uninstall of a JVM, run through the command-line agent as the installer runs it:
 * the commands that the installer resources list for the installation type remove the JVM, and the
 * uninstall action items, read from the audit it leaves, name each command that failed.
 */
class UninstallerTest {

	@TempDir
	Path home;

	/**
	 * The agent's printed text is the second element of the run result. Lines of the trace (PSJE[)
	 * and of log4j are dropped, so only the agent's own lines are compared.
	 */
	private String agent(String... arguments) throws Exception {
		String output = (String) InstalledHome.run(new String[] {"-Dindepth.j2ee.home=" + home}, I3CmdLineAgent.class.getName(), arguments)[1];
		return output.replace(System.lineSeparator(), "\n").replaceAll("(?m)^(PSJE\\[|log4j:).*\n", "");
	}

	@Test
	void removesTheJvmAndReportsTheCommandsThatFailed() throws Exception {
		Files.createSymbolicLink(home.resolve("installed"), new File(System.getProperty("indepth.j2ee.home"), "installed").toPath().toAbsolutePath());
		Files.write(Files.createDirectories(home.resolve("install/config")).resolve("InstallerResources.xml"), ("<resources><uninstaller><uninstall type='FP'><commands>"
			+ "<command name='servers' class='com.sydalia.javaperf.install.commands.UpdateServersXmlCmd'/>"
			+ "<command name='dir' class='com.sydalia.javaperf.install.commands.DeleteJVMDirCmd'/></commands></uninstall></uninstaller>"
			+ "<action_items><uninstall><action_item resource_id='4200' command_name='errorDefault'>Uninstall failed.</action_item>"
			+ "<action_item resource_id='4201' command_name='Default'>Restart the application server.</action_item>"
			+ "<action_item resource_id='4202' command_name='servers'>Remove the JVM from servers.xml by hand.</action_item></uninstall></action_items>"
			+ "</resources>").getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(home.resolve("config/app2"));
		Path servers = Files.write(home.resolve("config/servers.xml"), "<servers><server><name>app1</name></server><server><name>app2</name></server></servers>".getBytes(StandardCharsets.UTF_8));
		Files.createDirectories(home.resolve("config/app1"));
		// -INSTANCE_ID is left last without a value, so concat can append the JVM name for each
		// run.
		String[] uninstall = {"-type", "Uninstaller", "-resource", "uninstaller", "-INSTALLATION_TYPE", "FP", "-SERVER", "host1", "-INSTANCE_ID"};
		String[] actionItems = {"-type", "ActionItem", "-resource", "uninstall", "-CLUSTER-AUTO-UNINSTALL", "false"};

		// A single progress line is all the agent prints once every command has succeeded.
		assertEquals("+100 100 LASTSTEP END done\n", agent(concat(uninstall, "app2")));
		assertFalse(new String(Files.readAllBytes(servers), StandardCharsets.UTF_8).contains("app2"));
		// The folder config/<instance> is expected to be removed along with the servers.xml entry.
		assertFalse(Files.exists(home.resolve("config/app2")));
		assertEquals("+4201:Restart the application server.\n+\n\n", agent(actionItems));

		Files.delete(servers);
		// With servers.xml gone the servers command fails, and the test expects the app1 folder to
		// remain.
		agent(concat(uninstall, "app1"));
		assertTrue(Files.exists(home.resolve("config/app1")));
		// Item 4200, tied to errorDefault, is printed in neither run. Item 4202 appears only once
		// its command has failed, and it comes before 4201.
		assertEquals("+4202:Remove the JVM from servers.xml by hand.\n+\n+4201:Restart the application server.\n+\n\n", agent(actionItems));
	}

	private static String[] concat(String[] first, String last) {
		String[] all = Arrays.copyOf(first, first.length + 1);
		all[first.length] = last;
		return all;
	}
}
