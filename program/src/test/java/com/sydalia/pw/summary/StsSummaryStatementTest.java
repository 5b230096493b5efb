/*
 * Copies the shipped root, adds a DDML index and a single statistics table definition, runs
 * StsSummaryStatement as a child JVM, and checks the INSERT ... SELECT it prints for that table.
 */
package com.sydalia.pw.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * StsSummaryStatement's main, from a copy of the installed root, prints the summary statement of
 * the web tree root's smartlink table as the warehouse definitions (DDML) lay it out; those are
 * not shipped, so the test writes the table's.
 */
class StsSummaryStatementTest {

	@TempDir
	Path root;

	@Test
	void printsTheSummaryOfTheSmartlinkTableIntoItsTargetTable() throws Exception {
		// A relative path, resolved against the working directory the tests run in.
		Path shipped = Paths.get("../002_sydalia/src/main/i3root");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path file : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(file))
					Files.copy(file, Files.createDirectories(root.resolve(shipped.relativize(file).toString()).getParent())
							.resolve(file.getFileName()));
		}
		Path ddml = Files.createDirectories(root.resolve("products/dbms/files/tables_definition"));
		// The index names pw_tables.xml as the warehouse DDML file to read.
		Files.write(ddml.resolve("pw_hsql_ddmls.xml"), "<ddml-files><pw-ddml-file name=\"pw_tables.xml\"/></ddml-files>".getBytes(StandardCharsets.UTF_8));
		// The source table ends in _S and is of type STATISTICS; its columns are typed DATE,
		// IDENTIFIER and SUM, which decides how each appears in the statement.
		Files.write(ddml.resolve("pw_tables.xml"), ("<tables-definition product=\"PW\">"
				+ "<table-definition name=\"PW_WWTR_TREE_ROOT_S\" type=\"STATISTICS\">"
				+ "<column-definition name=\"WWTR_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
				+ "<column-definition name=\"WWTR_PWHG_ID\" data-type=\"INTEGER\" data-length=\"4\" null=\"false\" type=\"IDENTIFIER\"/>"
				+ "<column-definition name=\"WWTR_PWII_INSTANCE_ID\" data-type=\"INTEGER\" data-length=\"9\" null=\"false\" type=\"IDENTIFIER\"/>"
				+ "<column-definition name=\"WWTR_RECIEVED_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
				+ "<column-definition name=\"WWTR_COUNT_SUM\" data-type=\"INTEGER\" null=\"true\" type=\"SUM\"/>"
				+ "</table-definition></tables-definition>").getBytes(StandardCharsets.UTF_8));
		Path log = root.resolve("statement.txt");
		// stdout and stderr both go to statement.txt, which is then searched for the statement.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), StsSummaryStatement.class.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		assertEquals(0, process.waitFor());
		String out = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		// Traced from the definition: the target is the _T table; the first DATE column goes
		// through date_group, the received timestamp becomes getdate(), the identifiers are copied
		// as they are, and the SUM column is summed.
		assertTrue(out.contains("Summary Text = INSERT INTO PW_WWTR_TREE_ROOT_T (WWTR_TIMESTAMP, WWTR_PWHG_ID, WWTR_PWII_INSTANCE_ID, "
				+ "WWTR_RECIEVED_TIMESTAMP, WWTR_COUNT_SUM)  SELECT {pss date_group(WWTR_TIMESTAMP,S,T)} WWTR_TIMESTAMP, WWTR_PWHG_ID, "
				+ "WWTR_PWII_INSTANCE_ID, {pss getdate()} WWTR_RECIEVED_TIMESTAMP, SUM(WWTR_COUNT_SUM) WWTR_COUNT_SUM FROM PW_WWTR_TREE_ROOT_S"), out);
		// The WHERE clause binds the instance and two time ranges as parameters, and the GROUP BY
		// repeats the date_group expression together with both identifiers.
		assertTrue(out.contains("WHERE WWTR_PWII_INSTANCE_ID = ? AND WWTR_TIMESTAMP BETWEEN ? AND ? AND WWTR_RECIEVED_TIMESTAMP BETWEEN ? AND ? "
				+ "GROUP BY {pss date_group(WWTR_TIMESTAMP,S,T)}, WWTR_PWHG_ID, WWTR_PWII_INSTANCE_ID"), out);
	}
}
