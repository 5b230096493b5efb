/*
 * Runs the setup step twice as a child JVM, with different standard input, over three files in the
 * tmp folder, and checks which of them reach the table-definition folder.
 */
package com.sydalia.pw.setup.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The setup step, started as its own process in the root, copies the product's table definition
 * files from the tmp folder and answers on standard output.
 */
class TransferDdmlTmpFilesTest {

	@TempDir
	Path root;

	/**
	 * The input is name-value lines; closing standard input marks its end.
	 */
	private String run(String input) throws Exception {
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				TransferDdmlTmpFiles.class.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("out.txt").toFile()).start();
		main.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		main.getOutputStream().close();
		main.waitFor();
		String out = new String(Files.readAllBytes(root.resolve("out.txt")), StandardCharsets.UTF_8);
		return out;
	}

	@Test
	void copiesTheFilesOfTheProductOnlyOnceTheDbmsIsGiven() throws Exception {
		Path tmp = Files.createDirectories(root.resolve("products/dbms/files/tmp"));
		Path definitions = Files.createDirectories(root.resolve("products/dbms/files/tables_definition"));
		// Each file holds its own name, so a copy's content can be checked against the file it
		// came from.
		for (String name : new String[] {"pw_tables.xml", "ps_pw_queries.xml", "fs_tables.xml"}) {
			Files.write(tmp.resolve(name), name.getBytes(StandardCharsets.UTF_8));
		}

		// Without a dbms line, the step asks for that parameter and copies nothing.
		assertTrue(run("productCode PW\n").contains("+PARAM parameter= dbms"));
		assertEquals(0, definitions.toFile().list().length);

		// With dbms and productCode PW, both pw files are copied and fs_tables.xml is not; the
		// trimmed output is just "+OK".
		assertEquals("+OK", run("dbms oracle\nproductCode PW\n").trim());
		assertEquals("ps_pw_queries.xml", new String(Files.readAllBytes(definitions.resolve("ps_pw_queries.xml")), StandardCharsets.UTF_8));
		assertTrue(Files.exists(definitions.resolve("pw_tables.xml")));
		assertFalse(Files.exists(definitions.resolve("fs_tables.xml")));
	}
}
