/*
 * Checks the tracing connection wrapper two ways: by running its main against a copied installed
 * root whose HSQL pool has tracing switched on, and by wrapping a fresh in-memory HSQLDB
 * connection directly. The trace file is the report of statements left open, so each test asserts
 * on whether that file exists or on what it contains.
 */
package com.sydalia.shared.connectionpool.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionTraceTest {

	@TempDir
	Path root;

	@Test
	void theMainTakesAndReturnsATracedConnectionOfThePool() throws Exception {
		InstalledRoot.copy(root);
		Path pools = root.resolve("products/i3fp/registry/connection-pools/jdbc.xml");
		// Switches tracing on by inserting trace-mode and trace-file elements just before the
		// closing hsql tag. replaceFirst changes only the first hsql block, and the relative
		// trace.log is then looked for under the root.
		Files.write(pools, new String(Files.readAllBytes(pools), StandardCharsets.UTF_8).replaceFirst("</hsql>",
				"<trace-mode>true</trace-mode><trace-file>trace.log</trace-file></hsql>").getBytes(StandardCharsets.UTF_8));
		InstalledRoot.run(root, ConnectionTrace.class);
		// it closes what it opens: nothing to report
		assertFalse(Files.exists(root.resolve("trace.log")));
	}

	@Test
	void theStatementsLeftOpenAreReportedWhenTheConnectionCloses() throws Exception {
		InstalledRoot.use();
		Path log = root.resolve("trace.log");
		// Only the wrapped connection and the trace file path are relied on here; the other
		// arguments are passed as given.
		ConnectionTrace connection = new ConnectionTrace(DriverManager.getConnection("jdbc:hsqldb:mem:trace", "SA", ""), "pw", 0, 0,
				"test", 0, log.toString(), false);
		// Left open on purpose, so close() has exactly one unclosed statement to report. The
		// prepared statement below is closed and must not appear.
		connection.createStatement();
		connection.prepareStatement("VALUES 1").close();
		connection.close();
		String report = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		// The number of split pieces minus one is the number of occurrences. The -1 limit keeps
		// trailing empty pieces, so a match at the very end still counts.
		assertEquals(1, report.split("The statement was not closed.", -1).length - 1, report);
		assertFalse(report.contains("The prepared statement was not closed."), report);
		assertTrue(report.contains("java.lang.Exception: Create the statement"), report);
	}
}
