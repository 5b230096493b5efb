/*
 * Adds and removes date boundaries on a table's SQL Server partition function. createPartition and
 * dropPartition turn the partition value into a Timestamp, then, under one lock, look the boundary
 * up in sys.partition_range_values before changing anything. A split runs only when the boundary
 * is absent, after the scheme's next used filegroup is set, and a merge runs only when it is
 * present. Each change is a prepared statement with the boundary bound as its only parameter.
 */
package com.sydalia.shared.partition;

import com.sydalia.shared.ddml.tables.NonStatisticsTable;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Date partitions of a non statistics table on SQL Server: a boundary of the table's partition
 * function (RANGE RIGHT) per partition.
 */
public class SqlServerNonStatTablePartitionHandler extends NonStatTablePartitionHandler
{
	/**
	 * Static, so it is one lock for every instance in this JVM, whatever the table: no other
	 * thread's split or merge can run between the boundary check and the change that follows it.
	 */
	private static final Object s_mutex = new Object();

	/**
	 * Counts the boundaries of the named function equal to the given date; a count above zero
	 * means the boundary is already there.
	 */
	private static final String CHECK_BOUNDARY = "SELECT COUNT(*) FROM sys.partition_range_values rv, sys.partition_functions pf " +
			"WHERE pf.function_id = rv.function_id AND pf.name = ? AND CONVERT(datetime, rv.value) = ?";

	public SqlServerNonStatTablePartitionHandler(NonStatisticsTable nonStatsTable)
	{
		m_table = nonStatsTable;
	}

	protected boolean createPartition(Connection con, Object partitionValue, String partitionMethod) throws PssInternalException
	{
		Timestamp boundary = toTimestamp(partitionValue);
		synchronized (s_mutex)
		{
			if (!isBoundaryExist(con, boundary))
			{
				// The scheme must have a NEXT USED filegroup before a split can create the new
				// partition.
				new PartitionUtilitySQLServer(con).addNextUseFileGroup(m_table.getPartitionSchemeName());
				execute(con, "ALTER PARTITION FUNCTION " + m_table.getPartitionFunctionName() + "() SPLIT RANGE (?)", boundary);
			}
		}
		// True whether or not a split ran, so a second call for the same date changes nothing and
		// still reports success.
		return true;
	}

	protected void dropPartition(Connection con, Object partitionValue) throws PssInternalException
	{
		Timestamp boundary = toTimestamp(partitionValue);
		synchronized (s_mutex)
		{
			// A merge removes the boundary and joins its two partitions; a boundary that is absent
			// is skipped.
			if (isBoundaryExist(con, boundary))
				execute(con, "ALTER PARTITION FUNCTION " + m_table.getPartitionFunctionName() + "() MERGE RANGE (?)", boundary);
		}
	}

	private static Timestamp toTimestamp(Object partitionValue) throws PssInternalException
	{
		if (partitionValue instanceof Timestamp)
			return (Timestamp) partitionValue;
		try
		{
			// Any other value goes through its text, which must be in JDBC escape form yyyy-mm-dd
			// hh:mm:ss[.fffffffff]; other text ends as an InfraException.
			return Timestamp.valueOf(String.valueOf(partitionValue));
		}
		catch (IllegalArgumentException e)
		{
			throw new InfraException(e, "Not a partition date: " + partitionValue);
		}
	}

	private boolean isBoundaryExist(Connection con, Timestamp boundary) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		try
		{
			pstmt = con.prepareStatement(CHECK_BOUNDARY);
			pstmt.setString(1, m_table.getPartitionFunctionName());
			pstmt.setTimestamp(2, boundary);
			ResultSet rs = pstmt.executeQuery();
			// An empty result set counts as no boundary.
			boolean exists = rs.next() && rs.getInt(1) > 0;
			rs.close();
			return exists;
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Unable to read the partitions of " + m_table.getName());
		}
		finally
		{
			close(pstmt);
		}
	}

	private void execute(Connection con, String sql, Timestamp boundary) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		try
		{
			pstmt = con.prepareStatement(sql);
			pstmt.setTimestamp(1, boundary);
			pstmt.execute();
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Unable to change the partitions of " + m_table.getName() + ": " + sql);
		}
		finally
		{
			close(pstmt);
		}
	}

	private static void close(PreparedStatement pstmt)
	{
		try
		{
			if (pstmt != null)
				pstmt.close();
		}
		catch (SQLException e)
		{
			// nothing to do
		}
	}
}
