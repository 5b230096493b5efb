package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The CLI's server actions (removing, renaming and listing a server's files, its crypt keys, its
 * support files, its local agents and GUI port), run by CliScript in a JVM of its own from the
 * installed root where the focal point's listener runs.
 */
class CliServerActionsTest {

	/** The administrator's technology role may also take full control, which removing a server needs. */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass("INSERT INTO IN_ROLES_PERMISSIONS VALUES(2,2,4,'*.*.*.*.*')\n");

	private static int cli(String... arguments) throws Exception {
		return listener.cli(listener.root, arguments);
	}

	private static String read(String file) throws Exception {
		return new String(Files.readAllBytes(listener.root.resolve(file)), StandardCharsets.UTF_8);
	}

	@Test
	void listRequiredFilesForExistingServerNamesTheFilesOfItsInstallation() throws Exception {
		assertEquals(0, cli("-action", "list-required-files-for-existing-server", "-server", "localhost", "-product", "PW",
				"-installation", "FP", "-output-file", "pwfp-files.xml"), listener.output);
		assertTrue(read("pwfp-files.xml").contains("<file>products/i3fp/distribution_source/installer/pspw_pwfp_ALL.zip</file>"));
	}

	@Test
	void removeServerFromDbRemovesAServerButNoneWithFrameworkInstallations() throws Exception {
		assertEquals(0, cli("-action", "remove-server-from-db", "-server", "app-host"), listener.output);
		assertEquals(1, cli("-action", "remove-server-from-db", "-server", "localhost"));
		assertTrue(listener.output.contains("IN FP is framework installation"), listener.output);
	}

	@Test
	void renameRemoteServerRenamesAServerToANameNotTaken() throws Exception {
		assertEquals(0, cli("-action", "rename-remote-server", "-old-name", "db-host", "-new-name", "DB-Renamed"), listener.output);
		assertEquals(1, cli("-action", "rename-remote-server", "-old-name", "db-renamed", "-new-name", "localhost"));
		assertTrue(listener.output.contains("Server name localhost already exists."), listener.output);
	}

	@Test
	void secureCryptKeysWritesTheCryptFilesEncryptedForTheSetupFile() throws Exception {
		assertEquals(0, cli("-action", "secure-crypt-keys", "-server", "localhost", "-password", "secret", "-output-file", "keys.xml"),
				listener.output);
		assertTrue(read("keys.xml").matches("(?s).*<file name=\"crypt.xml\">[0-9A-F]{32,}</file>.*"), read("keys.xml"));
	}

	@Test
	void supportZipsTheFilesThatTheSupportSettingsNameOnEachServer() throws Exception {
		assertEquals(0, cli("-action", "support", "-mode", "express", "-support-type", "", "-servers", "localhost", "-output-file",
				"support.zip"), listener.output);
		try (ZipFile zip = new ZipFile(listener.root.resolve("support.zip").toFile())) {
			assertTrue(Collections.list(zip.entries()).stream().map(ZipEntry::getName)
					.anyMatch(name -> name.endsWith("main/localhost/files/infra/listener/etc/i3fp.xml")));
		}
	}

	@Test
	void updateMainRegistrySetsABranchAgainOnTheFocalPoint() throws Exception {
		assertEquals(0, cli("-action", "update-main-registry", "-registry-path", "/registry/products/infrastructure/tree/settings"),
				listener.output);
		assertTrue(read("products/i3fp/registry/products/infrastructure/tree/settings.xml").contains("<max-tree-children>100<"));
	}

	/** The focal point's control script (the ps_control.sh stand-in) keeps the agent's sentry indication. */
	@Test
	void controlAgentLocalStartsReportsAndStopsTheLocalAgent() throws Exception {
		Path indication = listener.root.resolve("infra/sentry/agents/IN_FP.xml");
		String[] agent = {"-action", "control-agent-local", "-product", "IN", "-installation", "FP", "-type"};
		assertEquals(0, cli(with(agent, "start")), listener.output);
		assertTrue(Files.exists(indication));
		assertEquals(0, cli(with(agent, "status")), listener.output);
		assertTrue(listener.output.contains("Agent status: START"), listener.output);
		assertEquals(0, cli(with(agent, "stop")), listener.output);
		assertFalse(Files.exists(indication));
	}

	private static String[] with(String[] arguments, String last) {
		String[] all = Arrays.copyOf(arguments, arguments.length + 1);
		all[arguments.length] = last;
		return all;
	}

	@Test
	void changeGuiPortWritesTheGuiPortsToTheSetupFileAndRestartsTheFocalPoint() throws Exception {
		assertEquals(0, cli("-action", "change-gui-port", "-port", "8081", "-shutdown-port", "8006"), listener.output);
		assertTrue(listener.output.contains("Restarting Precise FocalPoint"), listener.output);
		String setup = read("infra/setup.xml");
		assertTrue(setup.contains("<tomcat-port>8081</tomcat-port>") && setup.contains("<tomcat-shutdown-port>8006<"), setup);
	}

	@Test
	void ldapSyncRefusesWhileTheDirectoryIsTurnedOff() throws Exception {
		assertEquals(1, cli("-action", "ldap-sync"));
		assertTrue(listener.output.contains("LDAP configuration in registry is turned off"), listener.output);
	}
}
