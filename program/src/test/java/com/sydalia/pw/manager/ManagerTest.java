/*
 * Runs the manager's LOG operation twice in a child JVM in the temporary root: first with no logs
 * folder, then with three files in it, checking the status lines and which files are listed with
 * codes.
 */
package com.sydalia.pw.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse manager's LOG operation, started by its main in the root, lists the warehouse's
 * log files with their codes.
 */
class ManagerTest {

	@TempDir
	Path root;

	/**
	 * Merges stderr into out.txt and returns the whole output after the process ends; the exit
	 * code is not checked.
	 */
	private String run(String operation) throws Exception {
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Manager.class.getName(), operation).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("out.txt").toFile()).start();
		main.waitFor();
		return new String(Files.readAllBytes(root.resolve("out.txt")), StandardCharsets.UTF_8);
	}

	@Test
	void logListsTheWarehouseLogsOnlyAndFailsWithoutALogsFolder() throws Exception {
		// With no logs folder, the output has "+FAIL" directly followed by "+ START".
		assertTrue(run("LOG").contains("+FAIL\n+ START"));

		Path logs = Files.createDirectories(root.resolve("logs"));
		for (String name : new String[] {"pw.fp.log", "com.sydalia.pw.purge.0.log", "other.log"}) {
			Files.createFile(logs.resolve(name));
		}
		String out = run("LOG");
		assertTrue(out.contains("+SUCCESS\n+ START\n"), out);
		// pw.fp.log is listed with code 8350 and the purge log with 8355, while other.log does not
		// appear at all.
		assertTrue(out.contains("+LOG 8350 : logs/pw.fp.log\n") && out.contains("+LOG 8355 : logs/com.sydalia.pw.purge.0.log\n"), out);
		assertFalse(out.contains("other.log"), out);
	}
}
