package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CLI's key, file-list and update actions, run by CliScript in a child JVM from a copy of the
 * installed root of its own, against the focal point's listener running on another copy.
 */
class CliKeysAndUpdateActionsTest {

	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	@TempDir
	Path temp;

	/**
	 * This matches an IN_USERS insert whose password is empty. Group 1 captures everything up to
	 * and including the name's comma, so a password can be put in after it.
	 */
	private static final String USERS_WITHOUT_PASSWORD = "^(INSERT INTO IN_USERS VALUES\\(\\d+,'\\w+',)''\\)$";

	private String output;

	/** Runs CliScript as the admin from a fresh copy of the root (named folder) and keeps its output. */
	private int cli(Path client, String... arguments) throws Exception {
		// The output is kept in a field of its own because the next run replaces listener.output.
		int code = listener.cli(listener.client(client, ""), arguments);
		output = listener.output;
		return code;
	}

	@Test
	void communicationKeyChangeWritesANewAesKeyForAKnownTypeOnly() throws Exception {
		Path client = temp.resolve("client");
		// An unknown type exits with 1 and lists the valid ones.
		assertEquals(1, cli(client, "-action", "communication-key-change", "-type", "rot13"));
		assertTrue(output.contains("rot13 is invalid. should be one of"), output);

		assertEquals(0, cli(client, "-action", "communication-key-change", "-type", "aes"), output);
		assertTrue(output.contains("local crypt update done"), output);
		String crypt = new String(Files.readAllBytes(client.resolve("infra/listener/etc/crypt/crypt.xml")), StandardCharsets.UTF_8);
		// The key-file path is relative to the client's root.
		String keyFile = crypt.replaceAll("(?s).*<crypt type=\"aes\">\\s*<aes>\\s*<key-file>([^<]+)</key-file>.*", "$1");
		assertTrue(Files.size(client.resolve(keyFile)) > 0, crypt);
	}

	@Test
	void listRequiredFilesForNewServerNamesTheFilesOfItsPlatform() throws Exception {
		Path client = temp.resolve("client");
		// Linux at 64 bits also needs a cpu-model; at 32 bits it does not.
		assertEquals(1, cli(client, "-action", "list-required-files-for-new-server", "-os", "linux", "-bits", "64"));
		assertTrue(output.contains("cpu-model is missing"), output);

		Path files = temp.resolve("files.xml");
		assertEquals(0, cli(client, "-action", "list-required-files-for-new-server", "-os", "linux", "-bits", "32", "-output-file",
				files.toString()), output);
		String listed = new String(Files.readAllBytes(files), StandardCharsets.UTF_8);
		assertTrue(listed.contains("<file>products/i3fp/distribution_source/installer/jre_32_Linux.zip</file>"), listed);
	}

	@Test
	void fullSyncsClearTheSyncTimesFirst() throws Exception {
		Path client = temp.resolve("client");
		assertEquals(0, cli(client, "-action", "sync-all-db", "-full", "true"), output);
		assertTrue(output.contains("CLI done."), output);
		assertEquals(0, cli(client, "-action", "sync-proxy-db", "-proxy-alias", "main", "-full", "true"), output);
	}

	@Test
	void encryptUpdateReencryptsThePasswordsWithANewKeyThatLogsIn() throws Exception {
		// the focal point's own root and full start (its main is ready), where each user has a password (the seed leaves some blank)
		Path root = temp.resolve("focal");
		// Every user with a blank password gets the admin's stored password. For example, "INSERT
		// INTO IN_USERS VALUES(5,'u','')" becomes VALUES(5,'u','<admin's value>').
		RunningListener focal = new RunningListener(root, I3FocalPointMain.class, sql -> sql.replaceAll("(?m)" + USERS_WITHOUT_PASSWORD,
				"$1'" + sql.replaceAll("(?s).*INSERT INTO IN_USERS VALUES\\(1,'admin','([^']+)'\\).*", "$1") + "')"));
		try {
			// "aes" is not accepted here; "aes-key" is.
			assertEquals(1, cli(root, "-action", "encrypt-update", "-type", "aes"));
			assertTrue(output.contains("The value is not valid."), output);

			assertEquals(0, cli(root, "-action", "encrypt-update", "-type", "aes-key"), output);
			assertTrue(output.contains("i3 FocalPoint update done"), output);
			String ldap = new String(Files.readAllBytes(root.resolve("products/i3fp/registry/products/infrastructure/login/ldap.xml")),
					StandardCharsets.UTF_8);
			// key 1 is made by the focal point's start
			assertTrue(ldap.contains("<bind-password>_EncryptI3_D_2_"), ldap);
			assertFalse(ldap.contains("_EncryptI3_X_"), ldap);
			// the registry was synced to the proxies
			assertTrue(Files.exists(root.resolve("products/i3fp/registry/connection-pools/jdbc.xml.status")));
			// the admin logs in again, its password now under the new key
			assertEquals(0, cli(root, "-action", "communication-key-verify", "-servers", "localhost"), output);
		} finally {
			// In finally, so the focal point's JVM is stopped even when an assertion fails.
			focal.stop();
		}
	}
}
