package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A JVM wide cache of the partitions (one entry per partition, not per subpartition) of each
 * table, read from PS_PWPR_PARTITION_RANGE on first use of a table, in start date order.
 * refresh empties the cache after the range table was changed by hand.
 */
public class SinglePartitionList
{
	/**
	 * DISTINCT folds the several range rows of one partition into one entry.
	 */
	private static final String SELECT_PARTITIONS = "SELECT DISTINCT PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, PWPR_SUMMARY_LEVEL " +
			"FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = ? ORDER BY PWPR_START_TIMESTAMP";

	private static final HashMap<String, List<Partition>> s_partitions = new HashMap<String, List<Partition>>();

	public static synchronized void refresh()
	{
		s_partitions.clear();
	}

	/**
	 * The latest partition of the same table that ends at or before the start of the requested
	 * one, or null when there is none.
	 */
	public static synchronized Partition getLastPartition(Partition requestedPartition) throws PssInternalException
	{
		// The list is in start order and the loop keeps the last match, so the result is the
		// qualifying partition that starts latest.
		List<Partition> partitions = getPartitions(requestedPartition.getTableName());
		Partition last = null;
		for (Partition partition : partitions)
		{
			if (partition.getPartitionName().equals(requestedPartition.getPartitionName()))
				continue;
			// A null start on the request or a null end on a partition does not rule the partition
			// out.
			if (requestedPartition.getStartDate() != null && partition.getEndDate() != null
					&& partition.getEndDate().after(requestedPartition.getStartDate()))
				continue;
			last = partition;
		}
		return last;
	}

	/**
	 * Only called from the synchronized getLastPartition, so the unsynchronized map is read and
	 * filled under the class lock.
	 */
	private static List<Partition> getPartitions(String tableName) throws PssInternalException
	{
		List<Partition> partitions = s_partitions.get(tableName);
		if (partitions != null)
			return partitions;
		partitions = new ArrayList<Partition>();
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		PreparedStatement pstmt = null;
		try
		{
			pstmt = con.prepareStatement(SELECT_PARTITIONS);
			pstmt.setString(1, tableName);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next())
				partitions.add(new Partition(rs.getString(1), tableName, rs.getTimestamp(2), rs.getTimestamp(3), 0, rs.getInt(4), null));
			rs.close();
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Unable to read the partitions of " + tableName);
		}
		finally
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
			// The connection goes back to the manager even when the query fails.
			cm.freeConnection(con);
		}
		// An empty list is cached too. On failure nothing is cached, so the next call reads the
		// table again.
		s_partitions.put(tableName, partitions);
		return partitions;
	}
}
