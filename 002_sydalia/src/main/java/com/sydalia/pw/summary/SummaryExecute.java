package com.sydalia.pw.summary;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A summary algorithm that a summary level names by class and runs instead of the plain
 * insert-select; returns the value its statement returns.
 */
public interface SummaryExecute
{
	/**
	 * A SQLException is propagated unwrapped. The connection belongs to the caller, and hourDiff
	 * and the timestamps bound the period summarized.
	 */
	int runInsert(Connection con, int instanceId, String srcTable, String dstTable, float hourDiff,
			Timestamp dataStartTime, Timestamp dataEndTime, Timestamp startReceivedTime,
			Timestamp now, Timestamp maxOldData, Timestamp startOfRecievedPeriod)
			throws SQLException;
}
