/*
 * Feeds a DDML table file to the reader's main with options and captures what it prints to
 * standard output. The tests check the CREATE TABLE text for two database families, and that a
 * last column of another installation type leaves no trailing comma. They also check the messages
 * for an invalid null value, a renamed table the reader rejects, and an unknown argument.
 */
package com.sydalia.shared.ddml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DdmlFileReaderTest {

	/**
	 * Two tables: an INTERNAL one named with PS_ and an EVENTS one named with PW_.
	 */
	static final String TABLES = "<tables-definition product=\"PW\">\n"
			+ "  <table-definition name=\"PS_PWTS_TEST_SERVERS\" type=\"INTERNAL\">\n"
			+ "    <column-definition name=\"PWTS_ID\" data-type=\"INTEGER\" null=\"false\"/>\n"
			+ "    <column-definition name=\"PWTS_NAME\" data-type=\"VARCHAR\" data-length=\"64\" null=\"true\"/>\n"
			+ "  </table-definition>\n"
			+ "  <table-definition name=\"PW_PWTE_TEST_EVENTS\" type=\"EVENTS\">\n"
			+ "    <column-definition name=\"PWTE_TEXT\" data-type=\"VARCHAR\" data-length=\"255\" null=\"true\"/>\n"
			+ "  </table-definition>\n"
			+ "</tables-definition>\n";

	@TempDir
	Path dir;

	/**
	 * The file path is always the first argument, followed by the options.
	 */
	private String run(String text, String... options) throws Exception {
		File file = dir.resolve("tables.xml").toFile();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		String[] args = new String[options.length + 1];
		args[0] = file.getPath();
		System.arraycopy(options, 0, args, 1, options.length);
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output goes to a buffer; System.out is restored in finally even when main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			DdmlFileReader.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	void mainPrintsTheDdlOfEachTableForTheDbms() throws Exception {
		// For Oracle version 10, VARCHAR is printed as VARCHAR2.
		String oracle = run(TABLES, "oracle", "ver=10");
		assertTrue(oracle.contains("CREATE TABLE PS_PWTS_TEST_SERVERS (\n\tPWTS_ID INTEGER NOT NULL,\n\tPWTS_NAME VARCHAR2(64) NULL)"), oracle);
		assertTrue(oracle.contains("CREATE TABLE PW_PWTE_TEST_EVENTS ("), oracle);
		// SQL Server output keeps VARCHAR and guards creation with OBJECT_ID; noscript is passed
		// as a third option.
		String mssql = run(TABLES, "mssql", "ver=9", "noscript");
		assertTrue(mssql.contains("IF OBJECT_ID('PS_PWTS_TEST_SERVERS') IS NULL"), mssql);
		assertTrue(mssql.contains("PWTS_NAME VARCHAR(64) NULL"), mssql);
		// a last column of another installation type leaves no comma behind
		String last = run(TABLES.replace("null=\"true\"/>\n  </table-definition>\n  <table-definition name=\"PW_",
				"null=\"true\"/>\n    <column-definition name=\"PWTS_HOST\" data-type=\"VARCHAR\" data-length=\"64\" null=\"true\" installation-type=\"PP\"/>\n  </table-definition>\n  <table-definition name=\"PW_"), "oracle", "ver=10");
		// PWTS_NAME must be followed directly by a tab and the closing parenthesis.
		assertTrue(last.contains("PWTS_NAME VARCHAR2(64) NULL\t)"), last);
	}

	@Test
	void invalidDefinitionOrArgumentIsReported() throws Exception {
		// An invalid null value on PWTS_ID marks the whole file invalid, so no CREATE TABLE is
		// printed at all.
		String invalid = run(TABLES.replace("null=\"false\"", "null=\"maybe\""), "oracle", "ver=10");
		assertTrue(invalid.contains("Encounter invalid null value: maybe"), invalid);
		assertTrue(invalid.trim().endsWith("DDML file is invalid."), invalid);
		assertFalse(invalid.contains("CREATE TABLE"), invalid);
		String badName = run(TABLES.replace("PW_PWTE_TEST_EVENTS", "PS_PWTE_TEST_EVENTS"), "oracle", "ver=10");
		assertTrue(badName.contains("Table name PS_PWTE_TEST_EVENTS is invalid."), badName);
		// An unknown option is reported on the first line of output.
		String usage = run(TABLES, "oracle", "ver=10", "bogus");
		assertEquals("Invalid argument: bogus", usage.split("\n")[0].trim());
	}
}
