package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.infra.encryption.EncryptionSettings;
import com.sydalia.shared.util.dbms.InstalledRoot;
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

	/** The listener port of key-host, a server with a listener of its own (started by the tests that need it). */
	private static final int KEY_HOST_PORT = freePort();

	/**
	 * Wraps the checked exception so the port can initialise a static final field before the
	 * listener's rows are built.
	 */
	private static int freePort() {
		try {
			// Picked at class load, since key-host's IN_SERVERS row is built with this port.
			return InstalledRoot.freePort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The administrator's technology role may also take full control, which removing a server needs. */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass("INSERT INTO IN_ROLES_PERMISSIONS VALUES(2,2,4,'*.*.*.*.*')\n"
			+ "INSERT INTO IN_SERVERS VALUES(4,1,'port-host','127.0.0.1',0,'T','T','F','F','T','F','F','F','.','Unix','Linux','5.15','x86_64')\n"
			+ "INSERT INTO IN_SERVERS VALUES(5,1,'key-host','127.0.0.1'," + KEY_HOST_PORT + ",'T','T','F','F','T','F','F','F','.','Unix','Linux','5.15','x86_64')\n"
			+ "INSERT INTO IN_INSTALLATIONS VALUES(5,5,'INBA','IN',5,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n");

	/**
	 * Runs in the installed root itself, so files the CLI writes are read back under
	 * listener.root.
	 */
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
		// app-host carries no framework installation, so it is removed.
		assertEquals(0, cli("-action", "remove-server-from-db", "-server", "app-host"), listener.output);
		// localhost holds the IN FP framework installation, so it is refused with exit code 1.
		assertEquals(1, cli("-action", "remove-server-from-db", "-server", "localhost"));
		assertTrue(listener.output.contains("IN FP is framework installation"), listener.output);
	}

	@Test
	void renameRemoteServerRenamesAServerToANameNotTaken() throws Exception {
		assertEquals(0, cli("-action", "rename-remote-server", "-old-name", "db-host", "-new-name", "DB-Renamed"), listener.output);
		// The old name is given in lower case; the refusal names localhost, which is already
		// taken.
		assertEquals(1, cli("-action", "rename-remote-server", "-old-name", "db-renamed", "-new-name", "localhost"));
		assertTrue(listener.output.contains("Server name localhost already exists."), listener.output);
	}

	@Test
	void secureCryptKeysWritesTheCryptFilesEncryptedForTheSetupFile() throws Exception {
		assertEquals(0, cli("-action", "secure-crypt-keys", "-server", "localhost", "-password", "secret", "-output-file", "keys.xml"),
				listener.output);
		// (?s) lets .* span lines; 32 or more uppercase hex digits are at least 16 bytes of
		// encrypted content.
		assertTrue(read("keys.xml").matches("(?s).*<file name=\"crypt.xml\">[0-9A-F]{32,}</file>.*"), read("keys.xml"));
	}

	@Test
	void supportZipsTheFilesThatTheSupportSettingsNameOnEachServer() throws Exception {
		// The support type is passed empty, not left out.
		assertEquals(0, cli("-action", "support", "-mode", "express", "-support-type", "", "-servers", "localhost", "-output-file",
				"support.zip"), listener.output);
		try (ZipFile zip = new ZipFile(listener.root.resolve("support.zip").toFile())) {
			// Entries are kept per server under main/<server>/files/, so the listener's i3fp.xml
			// of localhost ends up as main/localhost/files/infra/listener/etc/i3fp.xml.
			assertTrue(Collections.list(zip.entries()).stream().map(ZipEntry::getName)
					.anyMatch(name -> name.endsWith("main/localhost/files/infra/listener/etc/i3fp.xml")));
		}
	}

	@Test
	void updateMainRegistrySetsABranchAgainOnTheFocalPoint() throws Exception {
		// The registry path has no ".xml"; the branch is the file settings.xml under
		// products/i3fp/registry.
		assertEquals(0, cli("-action", "update-main-registry", "-registry-path", "/registry/products/infrastructure/tree/settings"),
				listener.output);
		assertTrue(read("products/i3fp/registry/products/infrastructure/tree/settings.xml").contains("<max-tree-children>100<"));
	}

	/** The focal point's control script (the ps_control.sh stand-in) keeps the agent's sentry indication. */
	@Test
	void controlAgentLocalStartsReportsAndStopsTheLocalAgent() throws Exception {
		// Named after product and installation (IN, FP); it exists only while the agent is
		// started.
		Path indication = listener.root.resolve("infra/sentry/agents/IN_FP.xml");
		// Ends with "-type", so with() appends the operation as its value.
		String[] agent = {"-action", "control-agent-local", "-product", "IN", "-installation", "FP", "-type"};
		assertEquals(0, cli(with(agent, "start")), listener.output);
		assertTrue(Files.exists(indication));
		assertEquals(0, cli(with(agent, "status")), listener.output);
		assertTrue(listener.output.contains("Agent status: START"), listener.output);
		assertEquals(0, cli(with(agent, "stop")), listener.output);
		assertFalse(Files.exists(indication));
	}

	/**
	 * A copy one element longer, so the shared array is never changed.
	 */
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

	/**
	 * port-change, run on port-host, tells the main the new port, writes it to the server's port
	 * files, and the control script (ps_control.sh) stops the server's listener and starts it again
	 * on that port; the focal point refuses to change its own port.
	 */
	@Test
	void portChangeRestartsTheServersListenerOnTheNewPort() throws Exception {
		// port-host's root is a folder under the main's root, so read() reaches its files by that
		// prefix.
		Path server = listener.root.resolve("port-host");
		Process started = server(server, "port-host", InstalledRoot.freePort());
		try {
			// Another free port, different from the one the server starts on.
			int newPort = InstalledRoot.freePort();
			assertEquals(0, listener.cli(server, "-action", "port-change", "-port", "" + newPort), listener.output);
			assertTrue(read("port-host/infra/listener/etc/listener_ports.xml").contains("<port>" + newPort + "<"));
			// The control script stopped the listener that the test started.
			assertFalse(started.isAlive());
			// Checks that a listener answers on the new port after the restart.
			assertEquals(0, listener.cli(server, "-action", "check-connection", "-server", "localhost", "-port", "" + newPort), listener.output);
		} finally {
			// Stopped in finally, so the server's listener does not outlive a failed assertion.
			stop(server, started);
		}
		// Run from the focal point's own root, where changing the port is refused.
		assertEquals(1, cli("-action", "port-change", "-port", "47012"));
		assertTrue(listener.output.contains("Replacing the FocalPoint port is not allowed."), listener.output);
	}

	/** encrypt-distribute sends the main's password keys to key-host, and warns when that server is down. */
	@Test
	void encryptDistributeSendsThePasswordKeysToTheServers() throws Exception {
		// The main's password keys, which encrypt-distribute copies to each server.
		Path keys = listener.root.resolve(EncryptionSettings.FILE);
		Files.createDirectories(keys.getParent());
		// The value is 8 copies of an 8-character string, 64 characters in all.
		Files.write(keys, ("<settings><_EncryptI3_D_1_50000001_>" + String.join("", Collections.nCopies(8, "0123ABCD"))
				+ "</_EncryptI3_D_1_50000001_></settings>").getBytes(StandardCharsets.UTF_8));
		Path server = listener.root.resolve("key-host-passwords");
		// Started on the port in key-host's IN_SERVERS row, where the main looks for it.
		Process started = server(server, "key-host", KEY_HOST_PORT);
		try {
			assertEquals(0, cli("-action", "encrypt-distribute"), listener.output);
			assertTrue(listener.output.contains("Updating server key-host") && !listener.output.contains("Failed"), listener.output);
			// The server's file must match the main's byte for byte.
			assertArrayEquals(Files.readAllBytes(keys), Files.readAllBytes(server.resolve(EncryptionSettings.FILE)));
		} finally {
			stop(server, started);
		}
		// With key-host stopped, the run still exits with 0 and only warns.
		assertEquals(0, cli("-action", "encrypt-distribute"), listener.output);
		assertTrue(listener.output.contains("Server key-host is down."), listener.output);
	}

	/** communication-key-distribute writes the main's crypt files into key-host's crypt folder (in-crypt-update) and checks them there. */
	@Test
	void communicationKeyDistributePutsTheCryptFilesOnTheServer() throws Exception {
		Path server = listener.root.resolve("key-host-crypt");
		Process started = server(server, "key-host", KEY_HOST_PORT);
		// Written into the main's crypt folder and deleted in finally, so later tests do not see
		// it.
		Path key = listener.root.resolve("infra/listener/etc/crypt/added.key");
		try {
			// Holds a zero byte, a byte above 0x7f and a newline, so only a byte-exact copy passes
			// the comparison below.
			Files.write(key, new byte[] { 0, 1, (byte) 0xfe, '\n', 'k' });
			assertEquals(0, cli("-action", "communication-key-distribute", "-servers", "key-host", "-proxy-alias", "main"), listener.output);
			assertTrue(listener.output.contains("Server key-host ok"), listener.output);
			assertArrayEquals(Files.readAllBytes(key), Files.readAllBytes(server.resolve("infra/listener/etc/crypt/added.key")));
			// The exit code stays 0 while the output carries the refusal of the 9-character
			// password.
			assertEquals(0, cli("-action", "communication-key-distribute", "-servers", "key-host", "-proxy-alias", "main", "-secured", "true",
					"-manual", "true", "-password", "toolongpw"));
			assertTrue(listener.output.contains("max password length is 8 characters"), listener.output);
		} finally {
			Files.delete(key);
			stop(server, started);
		}
	}

	/**
	 * A server that is not the focal point, named in the main's database, with a listener of its own
	 * on the port, working in a copy of the root in the folder.
	 */
	private static Process server(Path server, String name, int port) throws Exception {
		// The server works in its own copy of the root.
		listener.client(server, "");
		// The copy names its machine after the server and is marked as not the focal point.
		replace(server.resolve("infra/listener/etc/i3fp.xml"), "<local-machine>localhost<", "<local-machine>" + name + "<");
		replace(server.resolve("infra/listener/etc/i3fp.xml"), "<is-i3fp>true<", "<is-i3fp>false<");
		// The copy holds the main's port; the server listens on its own.
		replace(server.resolve("infra/listener/etc/listener_ports.xml"), "<port>" + listener.port + "<", "<port>" + port + "<");
		return RunningListener.start(server, port, ListenerJavaMain.class);
	}

	/** Stops the server's listener with its control script (which may have started it again) and the one that the test started. */
	private static void stop(Path server, Process started) throws Exception {
		// The control script may have started the listener again after a port change; waitFor lets
		// it finish before the started process is destroyed.
		new ProcessBuilder("infra/bin/ps_control.sh", "-t", "INBA", "-o", "stop").directory(server.toFile()).start().waitFor();
		started.destroy();
		// Waits, so the port and folder are free when the next test starts.
		started.waitFor();
	}

	/**
	 * Replaces every occurrence in UTF-8; a text not found leaves the file as it was.
	 */
	private static void replace(Path file, String text, String by) throws Exception {
		Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(text, by).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void ldapSyncRefusesWhileTheDirectoryIsTurnedOff() throws Exception {
		// LDAP is turned off in the registry, so the sync is refused with exit code 1.
		assertEquals(1, cli("-action", "ldap-sync"));
		assertTrue(listener.output.contains("LDAP configuration in registry is turned off"), listener.output);
	}
}
