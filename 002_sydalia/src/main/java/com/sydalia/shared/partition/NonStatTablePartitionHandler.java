package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.Timestamp;

/**
 * Partitions of the non statistics tables that are partitioned by a column (e.g. the job
 * history by its begin time), on Oracle and on SQL Server 2005 or later; on other DBMSs the
 * static methods do nothing and report success.
 */
public abstract class NonStatTablePartitionHandler
{
	protected static Logger m_logger = LogService.loadLogger("com.sydalia.shared.partition", null, "IN", "INBA", null, null, false, null);

	/**
	 * Set by each subclass for its table; the static createPartition reads its partition method.
	 */
	protected NonStatisticsTable m_table = null;

	/**
	 * Creates the partition for the value unless it exists.
	 */
	protected abstract boolean createPartition(Connection con, Object partitionValue, String partitionMethod) throws PssInternalException;

	/**
	 * Drops the partition named after the value, if it exists.
	 */
	protected abstract void dropPartition(Connection con, Object partitionValue) throws PssInternalException;

	/**
	 * Makes sure the table has a partition for the value (the table's partition method decides
	 * whether it is a range bound or a list value).
	 * @return true when the partition exists afterwards
	 */
	public static boolean createPartition(String tableName, Timestamp partitionValue, Connection con) throws PssInternalException
	{
		NonStatTablePartitionHandler handler = getHandler(tableName, con);
		// No partitions on this DBMS: true tells the caller there is nothing to create.
		if (handler == null)
			return true;
		return handler.createPartition(con, partitionValue, handler.m_table.getPartitionMethod());
	}

	/**
	 * Drops a partition: on Oracle the value is the partition name suffix (the part after the table
	 * shortcut and "_"), on SQL Server the boundary date of the partition function.
	 */
	public static void dropPartition(String tableName, Object partitionValue, Connection con) throws PssInternalException
	{
		NonStatTablePartitionHandler handler = getHandler(tableName, con);
		if (handler != null)
			handler.dropPartition(con, partitionValue);
	}

	/**
	 * The handler for the table on the connection's DBMS, or null when it has no partitions there.
	 */
	private static NonStatTablePartitionHandler getHandler(String tableName, Connection con) throws PssInternalException
	{
		// A connection that is not a ConnectionTimestamp is taken as Oracle, with no version.
		String poolType = "oracle";
		String poolVersion = null;
		if (con instanceof ConnectionTimestamp)
		{
			poolType = ((ConnectionTimestamp) con).getPoolType();
			poolVersion = ((ConnectionTimestamp) con).getPoolVersion();
		}
		boolean oracle = "oracle".equalsIgnoreCase(poolType);
		// Besides Oracle, only a pool for which isCompositePartition holds gets a handler.
		if (!oracle && !PartitionUtilitySQLServer.isCompositePartition(poolVersion, poolType))
			return null;
		// The table is read only where partitions exist, so elsewhere an unknown name raises no
		// error.
		Table table = DdmlFilesReader.getInstance("pw").getTable(tableName, true);
		// A table that is not a NonStatisticsTable, or no table at all, throws here rather than
		// counting as unpartitioned.
		if (!(table instanceof NonStatisticsTable))
			throw new InfraException(null, "Table " + tableName + " is not a non statistics table");
		if (oracle)
			return new OracleNonStatTablePartitionHandler((NonStatisticsTable) table);
		return new SqlServerNonStatTablePartitionHandler((NonStatisticsTable) table);
	}
}
