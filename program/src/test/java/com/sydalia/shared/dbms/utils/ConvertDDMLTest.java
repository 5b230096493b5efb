/*
 * Drives the DDML converter main on one statistics table, STS, through control files that list the
 * table file, and inspects what it writes. The tests cover install scripts per database family,
 * version and partitioning; no script when a column attribute is invalid; and loader source
 * generated under the CREATE_JAVA_CLASSES command. The static m_exit flag is cleared before each
 * test and set back afterwards.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvertDDMLTest {

	/**
	 * A STATISTICS table with six columns; LoadClassesGeneratorTest reuses it.
	 */
	static final String STS = "<tables-definition product=\"PW\">"
			+ "<table-definition name=\"PW_PWST_TEST_STATS_S\" type=\"STATISTICS\">"
			+ "<column-definition name=\"PWST_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
			+ "<column-definition name=\"PWST_SUMMARY_LEVEL\" data-type=\"INTEGER\" data-length=\"2\" null=\"false\" type=\"IDENTIFIER\" default=\"10\"/>"
			+ "<column-definition name=\"PWST_PWHG_ID\" data-type=\"INTEGER\" data-length=\"4\" null=\"false\" type=\"IDENTIFIER\"/>"
			+ "<column-definition name=\"PWST_PWII_INSTANCE_ID\" data-type=\"INTEGER\" data-length=\"9\" null=\"false\" type=\"IDENTIFIER\"/>"
			+ "<column-definition name=\"PWST_RECIEVED_TIMESTAMP\" data-type=\"TIMESTAMP\" null=\"false\" type=\"DATE\"/>"
			+ "<column-definition name=\"PWST_COUNT_SUM\" data-type=\"INTEGER\" null=\"true\" type=\"SUM\"/>"
			+ "</table-definition></tables-definition>";

	@TempDir
	Path dir;

	@BeforeEach
	void noExit() {
		// m_exit is static, so this value holds for every caller in the JVM until the AfterEach
		// method puts back true.
		ConvertDDML.m_exit = false;
	}

	@AfterEach
	void exitAgain() {
		ConvertDDML.m_exit = true;
	}

	/**
	 * Writes the table file and a control file named pw_<dbms>_ddmls.xml that points at it.
	 * Calling it twice rewrites the same pw_tables.xml, so both control files end up sharing the
	 * last table text.
	 */
	private String control(String dbms, String tables) throws Exception {
		Files.write(dir.resolve("pw_tables.xml"), tables.getBytes(StandardCharsets.UTF_8));
		Path control = dir.resolve("pw_" + dbms + "_ddmls.xml");
		Files.write(control, "<ddml-files><pw-ddml-file name=\"pw_tables.xml\"/></ddml-files>".getBytes(StandardCharsets.UTF_8));
		return control.toString();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void installScriptsAreWrittenPerDatabaseVersionAndPartitioning() throws Exception {
		// Two control files joined with @ are passed as a single argument.
		String files = control("oracle", STS) + "@" + control("mssql", STS);
		ConvertDDML.main(new String[] { "PW", files, dir.resolve("out").toString() });
		// Oracle output lands in both out/oracle10g/partitioned and out/oracle10g/nopartition.
		// Only the partitioned script ranges on the timestamp column.
		String oracle = read(dir.resolve("out/oracle10g/partitioned/PW_install_oracle_10g.sql").toFile());
		assertTrue(oracle.contains("CREATE TABLE PW_PWST_TEST_STATS_S ("), oracle);
		assertTrue(oracle.contains("PARTITION BY RANGE(PWST_TIMESTAMP)"), oracle);
		assertFalse(read(dir.resolve("out/oracle10g/nopartition/PW_install_oracle_10g.sql").toFile()).contains("PARTITION BY"));
		// The SQL Server script guards table creation with an OBJECT_ID check.
		assertTrue(read(dir.resolve("out/MSSQL2008/partitioned/PW_install_mssql_10.sql").toFile())
				.contains("IF OBJECT_ID('PW_PWST_TEST_STATS_S') IS NULL"));
		// No UDB control file was given, so no UDB script is written.
		assertFalse(dir.resolve("out/UDB9.5/nopartition/PW_install_udb_9.5.sql").toFile().exists());
	}

	@Test
	void invalidDefinitionWritesNoScript() throws Exception {
		// null="maybe" is not an accepted null value, and the whole conversion then writes no
		// script.
		ConvertDDML.main(new String[] { "PW", control("oracle", STS.replace("null=\"true\"", "null=\"maybe\"")), dir.resolve("out").toString() });
		assertFalse(dir.resolve("out/oracle10g/partitioned/PW_install_oracle_10g.sql").toFile().exists());
	}

	@Test
	void loadClassesAreGeneratedInTheLoaderPackage() throws Exception {
		// Argument order for class generation: command, dbms, version, control file, then source
		// root.
		ConvertDDML.main(new String[] { "CREATE_JAVA_CLASSES", "oracle", "10", control("oracle", STS), dir.resolve("src").toString() });
		File[] generated = dir.resolve("src/com/sydalia/shared/dbms/nrt/loader/PW").toFile().listFiles();
		// Exactly one source file, for the one statistics table, placed by its package path under
		// the source root.
		assertTrue(generated != null && generated.length == 1 && generated[0].getName().startsWith("PW_PWST_TEST_STATS_S_"));
		String source = read(generated[0]);
		assertTrue(source.startsWith("package com.sydalia.shared.dbms.nrt.loader.PW;"), source);
		// The insert lists all six columns with one placeholder each.
		assertTrue(source.contains("\"PWST_COUNT_SUM) VALUES(?,?,?,?,?,?)\""), source);
	}
}
