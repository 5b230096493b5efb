/*
 * Checks how the week maps to hour groups. One test copies the installed root and runs
 * HourGroupsManager's main in its own JVM, looking at its hg: lines, first as shipped and then
 * after the script enables groups 1 and 3. The other test works in this JVM: it changes the
 * enabled flags by SQL and refreshes the manager.
 */
package com.sydalia.shared.pw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HourGroupsManagerTest {

	@TempDir
	Path root;

	@Test
	void theWeekMapsToTheEnabledHourGroupsOnly() throws Exception {
		InstalledRoot.copy(root);
		// as shipped, only the "Disabled" group is enabled
		assertFalse(InstalledRoot.run(root, HourGroupsManager.class).matches("(?s).*hg: [1-9].*"));

		// The database script is edited before the run, so the new JVM loads groups 1 and 3 as
		// enabled.
		Path script = root.resolve("products/dbms/db/i3.script");
		Files.write(script, new String(Files.readAllBytes(script), StandardCharsets.UTF_8)
				.replace("VALUES(1,'Day','F')", "VALUES(1,'Day','T')").replace("VALUES(3,'Weekend','F')", "VALUES(3,'Weekend','T')")
				.getBytes(StandardCharsets.UTF_8));
		String output = InstalledRoot.run(root, HourGroupsManager.class);
		// Group 2 stays disabled and never appears, while hours in no enabled group show as 0.
		assertTrue(output.contains("hg: 1") && output.contains("hg: 3") && output.contains("hg: 0"), output);
		assertFalse(output.contains("hg: 2"), output);
	}

	/** A refresh after the only enabled group is disabled leaves no hour in it. */
	@Test
	void aRefreshDropsTheHoursOfADisabledGroup() throws Exception {
		InstalledRoot.use();
		// The epoch began on a Thursday, so four days later is a Monday: 4 days plus 12 hours in
		// milliseconds gives Monday noon.
		long mondayNoon = 4 * 24 * 3600000L + 12 * 3600000L;
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try {
			// With only group 1 enabled, Monday noon maps to 1 once the manager is refreshed.
			con.createStatement().execute("UPDATE PW_PWHG_HOUR_GROUPS SET PWHG_ENABLED = CASE WHEN PWHG_ID = 1 THEN 'T' ELSE 'F' END");
			HourGroupsManager.refreshHourGroupManager();
			assertEquals(1, HourGroupsManager.getInstance().getHourGroupIdOfPWLocal(mondayNoon));
			con.createStatement().execute("UPDATE PW_PWHG_HOUR_GROUPS SET PWHG_ENABLED = 'F'");
			HourGroupsManager.refreshHourGroupManager();
			// With every group disabled, the refresh leaves Monday noon at 0.
			assertEquals(0, HourGroupsManager.getInstance().getHourGroupIdOfPWLocal(mondayNoon));
		} finally {
			// The finally block restores the shipped state, with only group 0 enabled, so later
			// users of the shared root see it unchanged.
			con.createStatement().execute("UPDATE PW_PWHG_HOUR_GROUPS SET PWHG_ENABLED = CASE WHEN PWHG_ID = 0 THEN 'T' ELSE 'F' END");
			ConnectionManager.getInstance().freeConnection("pw", con);
		}
	}
}
