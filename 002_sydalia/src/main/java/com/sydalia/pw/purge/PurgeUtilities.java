package com.sydalia.pw.purge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Helpers shared by the purge processes.
 */
public class PurgeUtilities
{
	/**
	 * Runs PurgeDB.GET_PARTITIONS: the partitions of an instance's table that end after the epoch
	 * and not later than saveUntil, oldest first.
	 */
	public static ResultSet getPartitionList(PreparedStatement partitionsStmt, String tableName, int instance,
			Timestamp saveUntil) throws SQLException
	{
		// The binds follow the order of the query's marks: end limit, epoch, instance, table name.
		// The caller owns the returned ResultSet and the statement.
		partitionsStmt.setTimestamp(1, saveUntil);
		partitionsStmt.setTimestamp(2, new Timestamp(0));
		partitionsStmt.setInt(3, instance);
		partitionsStmt.setString(4, tableName);
		return partitionsStmt.executeQuery();
	}
}
