/*
 * Runs PredefinedQueriesTestUtil's main in its own JVM against a listener started on a temporary
 * copy of the installed root, after an hsql query file whose name starts with zz_ has been added.
 * The -S argument selects files by that prefix. The run writes a .sql file listing the failing
 * queries and an _error.xml file with the database's errors, both under queries-test. The listener
 * is stopped in finally so that a failed assertion does not leave its JVM running.
 */
package com.sydalia.shared.util.dbms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PredefinedQueriesTestUtilTest {

	@TempDir
	Path root;

	@Test
	void theFailingQueriesOfAFileAreWrittenToItsOutputFiles() throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// The file has three queries: one that runs once its ~ID~ placeholder is filled, one
			// naming a missing column, and one whose table name is a placeholder. Only the second
			// must be listed.
			Files.write(root.resolve("products/dbms/files/predefined_queries/zz_check.xml"), ("<queries><hsql>"
					+ "<predefined-query name=\"good\" type=\"query\"><query-text value=\"select SERVER_NAME from IN_SERVERS where SERVER_ID = ~ID~\"/></predefined-query>"
					+ "<predefined-query name=\"bad\" type=\"query\"><query-text value=\"select NO_SUCH_COLUMN from IN_SERVERS\"/></predefined-query>"
					+ "<predefined-query name=\"skipped\" type=\"query\"><query-text value=\"select * from ~TABLE-NAME~\"/></predefined-query>"
					+ "</hsql></queries>").getBytes(StandardCharsets.UTF_8));

			// An invalid argument is reported in the output, yet the run still completes with exit
			// code 0, which InstalledRoot.run asserts.
			String output = InstalledRoot.run(root, PredefinedQueriesTestUtil.class, "-Szz_", "-Xwrong");
			assertTrue(output.contains("Error: Argument -Xwrong is not valid."), output);
			String sql = new String(Files.readAllBytes(root.resolve("queries-test/zz_check.sql")), StandardCharsets.UTF_8);
			// Each failing query appears under a -- line carrying its name, while the passing and
			// skipped ones do not appear.
			assertTrue(sql.contains("--bad") && !sql.contains("--good") && !sql.contains("--skipped"), sql);
			assertTrue(new String(Files.readAllBytes(root.resolve("queries-test/zz_check_error.xml")), StandardCharsets.UTF_8)
					.contains("NO_SUCH_COLUMN"));
		} finally {
			listener.stop();
		}
	}

	@Test
	void aBangPlaceholderEndingTheQueryIsDroppedAndTheRunGoesOn() throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// A !~AND~ placeholder at the end of a query is dropped, which leaves a query that
			// runs, so tail is not listed while the later bad query still is.
			Files.write(root.resolve("products/dbms/files/predefined_queries/zz_tail.xml"), ("<queries><hsql>"
					+ "<predefined-query name=\"tail\" type=\"query\"><query-text value=\"select SERVER_NAME from IN_SERVERS where 1 = 1 !~AND~\"/></predefined-query>"
					+ "<predefined-query name=\"bad\" type=\"query\"><query-text value=\"select NO_SUCH_COLUMN from IN_SERVERS\"/></predefined-query>"
					+ "</hsql></queries>").getBytes(StandardCharsets.UTF_8));

			InstalledRoot.run(root, PredefinedQueriesTestUtil.class, "-Szz_");
			String sql = new String(Files.readAllBytes(root.resolve("queries-test/zz_tail.sql")), StandardCharsets.UTF_8);
			assertTrue(sql.contains("--bad") && !sql.contains("--tail"), sql);
		} finally {
			listener.stop();
		}
	}
}
