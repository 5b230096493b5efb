/*
 * Checks MySqlDatabase.setup against a live MariaDB server. Each case writes the four SQL scripts
 * under db/mysql of a temporary home and runs setup on that home. The first case then connects as
 * the user the scripts create and counts the rows inserted. The second plants a misspelled
 * statement and expects a JDBCSetupException whose message ends with that statement. Each case is
 * skipped rather than failed when nothing listens on the server's port.
 */
package com.sydalia.javaperf.i3installer;

import static com.sydalia.javaperf.i3installer.PatchUpdateTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the MariaDB server that .ci/run starts on localhost:20713 (root without a password). */
class MySqlDatabaseTest {

	@TempDir
	File home;

	/**
	 * A plain TCP connect with a two-second timeout probes the port. Any exception, whether a
	 * refusal or a timeout, counts as the server being down, and assumeTrue then aborts the test
	 * as skipped.
	 */
	@BeforeEach
	void needsTheServer() {
		boolean up;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("localhost", 20713), 2000);
			up = true;
		} catch (Exception e) {
			up = false;
		}
		assumeTrue(up, "no MariaDB server on localhost:20713");
	}

	/**
	 * Only the table script changes between cases. The others drop and recreate the precise
	 * database, create the indepth user with rights on it, and index servers.name, which needs
	 * servers from the table script.
	 */
	private void scripts(String tables) throws Exception {
		write(home, "db/mysql/initializeDatabase.sql", "-- a new precise database\nDROP DATABASE IF EXISTS precise;\nCREATE DATABASE precise;\n");
		write(home, "db/mysql/createUser.sql", "CREATE USER IF NOT EXISTS 'indepth'@'%'\n  IDENTIFIED BY 'indepth';\n"
			+ "GRANT ALL PRIVILEGES ON precise.* TO 'indepth'@'%';\n");
		write(home, "db/mysql/createTables.sql", tables);
		write(home, "db/mysql/createIndexes.sql", "CREATE INDEX servers_name ON servers (name);\n");
	}

	@Test
	void runsTheFourScriptsAndCommitsTheRows() throws Exception {
		scripts("CREATE TABLE servers (id INT PRIMARY KEY,\n  name VARCHAR(64));\n\nINSERT INTO servers VALUES (1, 'node1');\n"
			+ "INSERT INTO servers VALUES (2, 'node2');\n");

		new MySqlDatabase().setup(home.getPath());

		// A new connection as indepth can only count the rows if setup committed them.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:20713/precise", "indepth", "indepth");
			ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM servers WHERE name LIKE 'node%'")) {
			rows.next();
			assertEquals(2, rows.getInt(1));
		}
	}

	@Test
	void namesTheStatementThatFailed() throws Exception {
		scripts("CREATE TABLE servers (id INT, name VARCHAR(64));\nCREAT TABLE samples (id INT);\n");

		JDBCSetupException e = assertThrows(JDBCSetupException.class, () -> new MySqlDatabase().setup(home.getPath()));
		// The statement is reported with its trailing semicolon, as written in the script.
		assertTrue(e.getMessage().endsWith("Error in Stmt: CREAT TABLE samples (id INT);"), e.getMessage());
	}
}
