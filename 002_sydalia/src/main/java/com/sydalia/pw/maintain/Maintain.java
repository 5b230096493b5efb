package com.sydalia.pw.maintain;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;

/**
 * The warehouse's maintenance: its logger, and the repair that runs at start and before a purge.
 */
public class Maintain {

	public static Logger logger = LogService.loadLogger("com.sydalia.pw.maintain", null, "PW", "FP", null, null, false, null);

	/**
	 * Fixes the partition range table, rebuilds unusable indexes and recompiles invalid views of
	 * the warehouse. A null connection manager or connection is taken from the pool, and a
	 * connection taken here is given back.
	 *
	 * @param rebuildJobs	whether unusable indexes of the non-partitioned tables are rebuilt too
	 */
	public static void autoRepair(JobGroup jobGroup, boolean rebuildJobs, ConnectionManager cm, Connection con) throws PssInternalException {
		if (cm == null)
			cm = ConnectionManager.getInstance();
		Connection repairCon = (con == null) ? cm.getConnection("pw") : con;
		try {
			MaintainDB maintainDB = MaintainDB.produce(repairCon, jobGroup);
			// When a step throws, the steps after it do not run.
			maintainDB.fixPartitionRange(repairCon);
			maintainDB.rebuildIndexes(repairCon, cm, rebuildJobs);
			maintainDB.recompileViews(repairCon);
		} finally {
			// Tests con, not repairCon, so a connection passed in is never freed here.
			if (con == null)
				cm.freeConnection(repairCon);
		}
	}
}
