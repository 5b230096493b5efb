/*
 * Runs SQL scripts through the handler on a pw pool connection to the installed HSQL database and
 * counts the rows they leave. The first test shows that execution stops at the first failing
 * command, while an earlier DROP of a missing table is passed over. The second shows that a ~name~
 * placeholder is replaced at every occurrence in a command.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLScriptHandlerTest {

	@Test
	void aScriptRunsEachCommandAndStopsAtTheFirstThatFails(@TempDir Path dir) throws Exception {
		InstalledRoot.use();
		// Creates the table and inserts two rows.
		Path good = Files.write(dir.resolve("good.sql"),
				"CREATE TABLE PS_SCRIPT_TEST (A INTEGER);\nINSERT INTO PS_SCRIPT_TEST VALUES (1);\nINSERT INTO PS_SCRIPT_TEST VALUES (2);\n".getBytes());
		// Row 3 goes in, the DROP of a missing table is passed over, the string 'four' fails, and
		// row 5 is never reached, so the table ends with 3 rows.
		Path bad = Files.write(dir.resolve("bad.sql"), "INSERT INTO PS_SCRIPT_TEST VALUES (3);\nDROP TABLE PS_SCRIPT_MISSING;\nINSERT INTO PS_SCRIPT_TEST VALUES ('four');\nINSERT INTO PS_SCRIPT_TEST VALUES (5);\n".getBytes());
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try {
			new SQLScriptHandler().run(con, good.toString(), "PW", "hsql", "2.7.4");
			// The failure surfaces as an exception whose message quotes the failing value.
			Exception failure = assertThrows(Exception.class, () -> new SQLScriptHandler().run(con, bad.toString(), "PW", "hsql", "2.7.4"));
			// a missing object is passed over, as when a script runs again; a wrong value is not
			assertTrue(failure.getMessage().contains("'four'"), failure.getMessage());
			// Three rows prove that the insert of 3 was kept and that the run stopped before 5.
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM PS_SCRIPT_TEST");
			rs.next();
			assertEquals(3, rs.getInt(1));
		} finally {
			// Dropped in finally, so a failed assertion does not leave the table behind for the
			// next test.
			con.createStatement().execute("DROP TABLE PS_SCRIPT_TEST IF EXISTS");
			ConnectionManager.getInstance().freeConnection("pw", con);
		}
	}

	@Test
	void aPlaceholderUsedTwiceInACommandIsReplacedBothTimes(@TempDir Path dir) throws Exception {
		InstalledRoot.use();
		Path script = Files.write(dir.resolve("twice.sql"), "CREATE TABLE PS_SCRIPT_TWICE (A INTEGER, B INTEGER);\nINSERT INTO PS_SCRIPT_TWICE VALUES (~v~, ~v~);\n".getBytes());
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try {
			SQLScriptHandler handler = new SQLScriptHandler();
			// Registers the value 7 for v, which the script writes as ~v~.
			handler.addReplacedValues("v", "7");
			handler.run(con, script.toString(), "PW", "hsql", "2.7.4");
			ResultSet rs = con.createStatement().executeQuery("SELECT A + B FROM PS_SCRIPT_TWICE");
			rs.next();
			// Both columns received 7, so A + B is 14.
			assertEquals(14, rs.getInt(1));
		} finally {
			con.createStatement().execute("DROP TABLE PS_SCRIPT_TWICE IF EXISTS");
			ConnectionManager.getInstance().freeConnection("pw", con);
		}
	}
}
