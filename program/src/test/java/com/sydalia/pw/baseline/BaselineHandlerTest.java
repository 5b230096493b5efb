/*
 * Runs against the installed root's pw database. It puts one row in each of two work tables, then
 * checks that a baseline run empties PS_PWND_NUM_DAYS and that a table range rebuild empties
 * PS_PWTR_TABLE_RANGE. The connection comes from ConnectionManager and is handed back in finally.
 */
package com.sydalia.pw.baseline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.pw.RebuildTableRange;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class BaselineHandlerTest {

	private static int count(Connection con, String table) throws Exception {
		// Reads the single COUNT(*) value of the first result row.
		ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void aBaselineRunAndATableRangeRebuildStartFromEmptiedWorkTables() throws Exception {
		InstalledRoot.use();
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try {
			con.createStatement().execute("INSERT INTO PS_PWND_NUM_DAYS VALUES('PS_PWBL_TEST',1,4)");
			con.createStatement().execute("INSERT INTO PS_PWTR_TABLE_RANGE VALUES(1,'PS_PWBL_TEST',NULL,NULL,1)");
			// Committed so the rows are visible outside this connection, to the handler and the
			// rebuild.
			con.commit();
			new BaselineHandler(2, 10, 0, 0, "WEEKS", 1, 14, "BASELINE", -1).runBaseline();
			// Counted after the run: the one row inserted above must be gone.
			assertEquals(0, count(con, "PS_PWND_NUM_DAYS"));
			new RebuildTableRange().findMaxMin();
			assertEquals(0, count(con, "PS_PWTR_TABLE_RANGE"));
		} finally {
			ConnectionManager.getInstance().freeConnection("pw", con);
		}
	}
}
