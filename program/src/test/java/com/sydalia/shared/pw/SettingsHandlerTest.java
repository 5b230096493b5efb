/*
 * Runs SettingsHandler's main in a separate JVM twice: once in the folder holding the shipped
 * settings, where it must print the purge technologies, and once in a folder without them, where a
 * FileNotFoundException must appear.
 */
package com.sydalia.shared.pw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class SettingsHandlerTest {

	/** The settings file is read from the working directory, the platform's root, so the main runs in a JVM of its own there. */
	private static String run(File root) throws Exception {
		// The child uses this JVM's java and class path, and merging stderr into stdout lets the
		// exception's trace be found in the returned text.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), SettingsHandler.class.getName()).directory(root).redirectErrorStream(true).start();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] bytes = new byte[4096];
		// The output is read to end of stream before waitFor, so the child cannot stall on a full
		// output pipe.
		for (int n; (n = in.read(bytes)) > 0;) {
			buffer.write(bytes, 0, n);
		}
		process.waitFor();
		return buffer.toString();
	}

	@Test
	void mainPrintsThePurgeTechnologiesOfTheShippedSettings() throws Exception {
		// The parent of the working directory holds the 002_sydalia module, whose src/main has the
		// settings file; the parent itself has none.
		File root = new File(System.getProperty("user.dir")).getParentFile();
		String printed = run(new File(root, "002_sydalia/src/main"));
		assertEquals("<technologies>", printed.trim().split("\n")[0].trim(), printed);
		assertTrue(printed.contains("<code>PW</code>"), printed);
		assertTrue(run(root).contains("FileNotFoundException"));
	}
}
