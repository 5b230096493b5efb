/*
 * Runs the decrypt and DBMS test mains through InstalledRoot.run in the temporary directory and
 * matches their printed output against patterns.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line checks of the platform's database utilities, each in a JVM of its own. */
class DbmsUtilsMainsTest {

	@TempDir
	Path dir;

	@Test
	void decryptUtilityPrintsThePasswordEncryptedWithTheRegistrysSettings() throws Exception {
		// Stopped in finally whatever the outcome.
		RunningListener listener = new RunningListener(dir);
		try {
			String output = InstalledRoot.run(dir, DecryptUtility.class, "secret1");
			// Only the form of the signature is checked: _Encrypt, word characters, _X_, then
			// upper-case hex digits at the end.
			assertTrue(output.matches("(?s).*signature: _Encrypt\\w+_X_[0-9A-F]+"), output);
		} finally {
			listener.stop();
		}
	}

	@Test
	void dbmsTestRunsTheGivenQueryOnTheDatabaseOfConnectionParams() throws Exception {
		// Connection settings for an in-memory HSQLDB database, with port 0 and an empty password.
		Files.write(dir.resolve("connection_params.xml"), ("<connection><dbms-type>hsql</dbms-type><host>localhost</host>"
				+ "<port>0</port><dbms-name>mem:check</dbms-name><user>SA</user><password></password></connection>")
				.getBytes(StandardCharsets.UTF_8));
		String output = InstalledRoot.run(dir, DbmsTest.class, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SCHEMATA");
		// The whole output must be a Name: line with a number, followed by +OK.
		assertTrue(output.matches("(?s)Name: \\d+\\s+\\+OK"), output);
	}

	@Test
	void dbmsTestFailsWithoutConnectionParams() throws Exception {
		// No connection_params.xml exists in dir here, so the main reports +FAIL and never +OK.
		String output = InstalledRoot.run(dir, DbmsTest.class, "VALUES 1");
		assertTrue(output.contains("+FAIL") && !output.contains("+OK"), output);
	}
}
