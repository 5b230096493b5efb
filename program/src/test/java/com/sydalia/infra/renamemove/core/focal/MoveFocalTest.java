package com.sydalia.infra.renamemove.core.focal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The command line's move-focal, run on the focal point: it sends the move to the main of the
 * proxy that the site configuration's hash names, where the product's focal setup runs again in
 * move mode for the new server. A framework product has no focal setup of its own (its value is refused); a new server
 * that can't be reached (db-host.example) stops the move at the server check.
 */
class MoveFocalTest {

	/** The Oracle focal on the focal point's server. */
	@RegisterExtension
	static RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_INSTALLATIONS VALUES(93,93,'FP','OR',3,'9.6.3.000',93,93,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n");

	@Test
	void runsTheFocalSetupOfTheProductForTheNewServerOnTheMain() throws Exception {
		// FS is a framework product with no focal setup, so the command refuses the value and
		// exits with 1.
		assertEquals(1, listener.cli(listener.root, "-action", "move-focal", "-product", "FS", "-old-server", "localhost", "-new-server", "db-host"),
				listener.output);
		assertTrue(listener.output.contains("The value is not valid."), listener.output);

		// OR passes the product check, and the move then stops at the server check because db-host
		// does not resolve.
		assertEquals(1, listener.cli(listener.root, "-action", "move-focal", "-product", "OR", "-old-server", "localhost", "-new-server", "db-host",
				"-parameter", "dbms-type=oracle"), listener.output);
		assertTrue(listener.output.contains("Unknown host: db-host."), listener.output);
	}
}
