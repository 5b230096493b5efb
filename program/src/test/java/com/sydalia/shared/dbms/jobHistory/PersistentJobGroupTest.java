/*
 * Records two jobs of one group through the pw pool, one finished and one failed. It then queries
 * the job history table to check the row count and the lowest status. A second test runs the
 * partition manager main on a copied HSQL root and expects the epoch timestamp.
 */
package com.sydalia.shared.dbms.jobHistory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.dbms.InstalledRoot;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistentJobGroupTest {

	@Test
	void aGroupRecordsItsJobsWithTheLowestStatusFirst() throws Exception {
		InstalledRoot.use();
		PersistentJobGroup group = new PersistentJobGroup(14);
		group.getNewJobHistory(1, "TEST_TABLE").finishJob();
		group.getNewJobHistory(2, "TEST_TABLE").updateJobFailed("TEST ERROR");
		group.updateEndTime();
		Connection con = ConnectionManager.getInstance().getConnection("pw");
		try {
			// The lowest status must equal JobHistory.FL, the one set by updateJobFailed, so the
			// failed job's code sorts below the finished job's.
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*), MIN(PWJH_STATUS) FROM PW_PWJH_JOB_HISTORY WHERE PWJH_PWJG_ID = " + group.getId());
			rs.next();
			assertEquals(2, rs.getInt(1));
			assertEquals(JobHistory.FL, rs.getInt(2));
		} finally {
			// The connection goes back to the pool even when an assertion fails.
			ConnectionManager.getInstance().freeConnection("pw", con);
		}
	}

	@Test
	void theHsqlWarehouseHasNoJobHistoryPartition(@TempDir Path root) throws Exception {
		InstalledRoot.copy(root);
		// The printed result must be exactly the epoch timestamp, which this test ties to the HSQL
		// warehouse having no job history partition.
		assertEquals(new Timestamp(0).toString(), InstalledRoot.run(root, JobHistoryPartitionManager.class));
	}
}
