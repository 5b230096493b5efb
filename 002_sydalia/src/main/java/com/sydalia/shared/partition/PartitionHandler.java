package com.sydalia.shared.partition;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the partitions of one statistics table. The partitions are whole days; each one is
 * recorded in PS_PWPR_PARTITION_RANGE, one row per instance (two-level tables: one subpartition
 * per instance) or one row with instance 0 (one-level tables). A partition covers
 * [start, end). Instance 0 in the lookups means "any instance".
 * <p>
 * The DBMS specific work (ALTER TABLE, the range rows written with it) is done by the
 * subclasses, under one lock per table and partition.
 */
public abstract class PartitionHandler
{
	protected static Logger m_logger = LogService.loadLogger("com.sydalia.shared.partition", null, "IN", "INBA", null, null, false, null);

	private static final String CONNECTION_POOL_NAME = "pw";
	/**
	 * A fixed 24 hours (86,400,000 ms); days of 23 or 25 hours are evened out in
	 * setPartitionBoundaries.
	 */
	private static final long MILLIS_IN_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Ends with the table name filter and a space, so every query appends "AND ..." and the table
	 * name is always parameter 1. The columns are in the order selectPartition reads them.
	 */
	private static final String SELECT_COLUMNS = "SELECT PWPR_PARTITION_NAME, PWPR_START_TIMESTAMP, PWPR_END_TIMESTAMP, " +
			"PWPR_PWII_ID, PWPR_SUMMARY_LEVEL, PWPR_SUBPARTITION_NAME FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = ? ";

	/** The locks shared by every handler (and the SQL Server utility) of this JVM. */
	protected static final PartitionSyncObjects s_syncObjects = new PartitionSyncObjects();

	protected String connectionPoolName = CONNECTION_POOL_NAME;
	protected ConnectionManager m_cm = null;
	protected String m_tableName = null;
	protected String m_technology = null;
	/** The instance of the partition being created now. */
	protected int m_instance = 0;
	/** The query used by isSubpartitionExists, bound by prepareStmtIsSubPartitionExists. */
	protected String m_checkSubPartition = null;
	/**
	 * Defaults to the shared locks, so that handlers can lock the same object for a partition.
	 */
	protected PartitionSyncObjects m_partitionLockManager = s_syncObjects;

	/**
	 * The handler of a partitioned statistics table, or null when the table is not partitioned
	 * (not a statistics table, a DBMS other than Oracle, or a warehouse without partitions).
	 */
	public static PartitionHandler handlerFactory(Table table, String dbmsType)
	{
		if (table == null || !(table instanceof StatisticsTable) || !"oracle".equalsIgnoreCase(dbmsType))
			return null;
		// A failure is logged, and the table is then treated as unpartitioned.
		try
		{
			return PartitionOracle.oracleHandlerFactory(table, ConnectionManager.getInstance());
		}
		catch (PssInternalException e)
		{
			m_logger.log(Level.SEVERE, "2050350", null, (Object[]) null, e);
			return null;
		}
	}

	protected static String getConnectionPoolName()
	{
		return CONNECTION_POOL_NAME;
	}

	/**
	 * Makes sure a partition (and for two-level tables this instance's subpartition) covers the
	 * row date.
	 * @return the partition covering the date, or null if none could be found afterwards
	 */
	public Partition createPartition(int inst, Connection con, Timestamp rowDate, int summaryLevel) throws PssInternalException
	{
		// Looked up without the lock: an existing partition is returned at once.
		Partition existing = getPartitionByDate(con, rowDate, inst);
		if (existing != null)
			return existing;

		Partition newPartition = new Partition();
		setPartitionBoundaries(newPartition, rowDate, summaryLevel, inst, con);
		newPartition.setInstance(inst);
		newPartition.setPartitionName(getPartitionName(newPartition, m_tableName));
		// One lock per partition name; another thread may still have created the partition between
		// the lookup above and this point, which createSyncPartition has to allow for.
		synchronized (getSyncObject(newPartition.getPartitionName()))
		{
			// Set under the lock, together with the call that reads it.
			m_instance = inst;
			createSyncPartition(newPartition, con, rowDate, summaryLevel);
		}
		// Read back so the caller gets the stored row; null if no row covers the date after the
		// creation.
		return getPartitionByDate(con, rowDate, inst);
	}

	/**
	 * Makes sure partitions cover every date from start to end.
	 * @return the partitions covering the range, in date order
	 */
	public List<Partition> createPartition(int inst, Connection con, Timestamp startDate, Timestamp endDate, int summaryLevel)
		throws PssInternalException
	{
		List<Partition> partitions = new ArrayList<Partition>();
		// No start gives an empty list; no end covers only the start's partition.
		if (startDate == null)
			return partitions;
		if (endDate == null)
			endDate = startDate;
		Timestamp date = startDate;
		while (!date.after(endDate))
		{
			Partition partition = createPartition(inst, con, date, summaryLevel);
			// Stops when a partition is missing or does not end after the date, since the loop
			// would not move on. Example: day 1 10:00 to day 3 08:00 gives the partitions of days
			// 1, 2 and 3, stepping through each midnight.
			if (partition == null || partition.getEndDate() == null || !partition.getEndDate().after(date))
				break;
			partitions.add(partition);
			date = partition.getEndDate();
		}
		return partitions;
	}

	/**
	 * Drops the partition (or the instance's subpartition) that starts at the given date. Nothing
	 * is done when there is no such partition.
	 */
	public void purgePartition(int inst, Connection con, Timestamp startDate, boolean deleteInstance) throws PssInternalException
	{
		// Matched on the exact start, so a date inside a partition finds nothing.
		Partition partition = getPartitionByStartDate(con, startDate, inst);
		if (partition == null)
		{
			m_logger.fine("No partition of " + m_tableName + " starts at " + startDate + " for instance " + inst);
			return;
		}
		// The same per-name lock as createPartition, so a purge and a creation of one partition do
		// not overlap.
		synchronized (getSyncObject(partition.getPartitionName()))
		{
			purgeSyncPartition(partition, con, startDate, inst, deleteInstance);
		}
	}

	public abstract boolean rebuildIndexes(Connection alterCon, String partitionName, String subPartitionName);

	public abstract boolean defragIndexes(Connection alterCon, String partitionName, String subPartitionName);

	protected abstract void createSyncPartition(Partition newPartition, Connection readConnection, Timestamp rowDate, int summaryLevel)
		throws PssInternalException;

	protected abstract void purgeSyncPartition(Partition currentPartition, Connection writeCon, Timestamp date, int inst, boolean deleteInstance)
		throws PssInternalException;

	protected abstract Object getSyncObject(String partitionName);

	protected abstract String getPartitionName(Partition newPartition, String tableName);

	protected abstract String getRetentionText(int summaryLevel);

	/**
	 * Binds m_checkSubPartition: end date, table name, instance.
	 */
	protected void prepareStmtIsSubPartitionExists(PreparedStatement pstmt, Partition partition) throws SQLException
	{
		// The order must follow the placeholders of m_checkSubPartition.
		int i = 0;
		DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, partition.getEndDate());
		pstmt.setString(++i, m_tableName);
		pstmt.setInt(++i, partition.getInstance());
	}

	protected boolean isSubpartitionExists(Partition partition, Connection con) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = con.prepareStatement(m_checkSubPartition);
			prepareStmtIsSubPartitionExists(pstmt, partition);
			rs = pstmt.executeQuery();
			return rs.next();
		}
		catch (SQLException e)
		{
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { m_checkSubPartition }, e);
			throw new InfraException(e, "Unable to check the subpartition of " + partition.getPartitionName() + " in " + m_tableName);
		}
		finally
		{
			close(rs, pstmt);
		}
	}

	/**
	 * The partition holding the date, or null.
	 */
	protected Partition getPartitionByDate(Connection con, Timestamp date, int inst) throws PssInternalException
	{
		// start <= date < end, the [start, end) rule: a date equal to a partition's end belongs to
		// the next one.
		String sql = SELECT_COLUMNS + "AND PWPR_START_TIMESTAMP <= ? AND PWPR_END_TIMESTAMP > ? " + instanceFilter(inst);
		return selectPartition(con, sql, new Timestamp[] { date, date }, inst);
	}

	/**
	 * The first partition starting after the date, or null.
	 */
	protected Partition getNextPartitionByDate(Connection con, Timestamp date, int inst) throws PssInternalException
	{
		// Only the first row is read, so the ORDER BY gives the nearest partition after the date.
		String sql = SELECT_COLUMNS + "AND PWPR_START_TIMESTAMP > ? " + instanceFilter(inst) + "ORDER BY PWPR_START_TIMESTAMP";
		return selectPartition(con, sql, new Timestamp[] { date }, inst);
	}

	/**
	 * The last partition ending at or before the date, or null.
	 */
	protected Partition getPreviousPartitionByDate(Connection con, Timestamp date, int inst) throws PssInternalException
	{
		// DESC makes the first row read the one that ends latest.
		String sql = SELECT_COLUMNS + "AND PWPR_END_TIMESTAMP <= ? " + instanceFilter(inst) + "ORDER BY PWPR_END_TIMESTAMP DESC";
		return selectPartition(con, sql, new Timestamp[] { date }, inst);
	}

	protected Partition getPartitionByStartDate(Connection con, Timestamp date, int inst) throws PssInternalException
	{
		String sql = SELECT_COLUMNS + "AND PWPR_START_TIMESTAMP = ? " + instanceFilter(inst);
		return selectPartition(con, sql, new Timestamp[] { date }, inst);
	}

	private static String instanceFilter(int inst)
	{
		// Instance 0 adds no filter, so any instance's row can match and the first row returned is
		// used. The instance placeholder comes last; selectPartition binds it only when inst is
		// not 0.
		return inst == 0 ? "" : "AND PWPR_PWII_ID = ? ";
	}

	private Partition selectPartition(Connection con, String sql, Timestamp[] dates, int inst) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = con.prepareStatement(sql);
			int i = 0;
			pstmt.setString(++i, m_tableName);
			for (int j = 0; j < dates.length; j++)
				DBUtilities.setPwNotNullableTimestamp(pstmt, ++i, dates[j]);
			if (inst != 0)
				pstmt.setInt(++i, inst);
			rs = pstmt.executeQuery();
			if (!rs.next())
				return null;
			return new Partition(rs.getString(1), m_tableName, rs.getTimestamp(2), rs.getTimestamp(3), rs.getInt(4), rs.getInt(5),
					rs.getString(6));
		}
		catch (SQLException e)
		{
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { sql }, e);
			throw new InfraException(e, "Unable to read the partitions of " + m_tableName);
		}
		finally
		{
			close(rs, pstmt);
		}
	}

	/**
	 * Sets the dates of a new partition holding rowDate: the day of rowDate, cut so that it does
	 * not overlap the partitions before and after it. Boundaries are the same for every instance.
	 */
	protected void setPartitionBoundaries(Partition partition, Timestamp rowDate, int summaryLevel, int inst, Connection con)
		throws PssInternalException
	{
		// Example: a row at 14:30 gives a start at 00:00 that day. On a 25-hour day start + 24h is
		// 23:00 the same day, on a 23-hour day 01:00 the next; adding 12h and cutting to midnight
		// gives the next midnight in both cases.
		Timestamp start = getStartOfDay(rowDate);
		Timestamp end = new Timestamp(start.getTime() + MILLIS_IN_DAY);
		end = getStartOfDay(new Timestamp(end.getTime() + MILLIS_IN_DAY / 2)); // daylight saving days

		// Neighbours are sought for any instance; one reaching into the day cuts it, e.g. a
		// previous partition ending at 06:00 moves the start to 06:00.
		Partition previous = getPreviousPartitionByDate(con, rowDate, 0);
		if (previous != null && previous.getEndDate().after(start))
			start = previous.getEndDate();
		Partition next = getNextPartitionByDate(con, rowDate, 0);
		if (next != null && next.getStartDate().before(end))
			end = next.getStartDate();

		partition.setTableName(m_tableName);
		partition.setStartDate(start);
		partition.setEndDate(end);
		partition.setSummaryLevel(summaryLevel);
	}

	/**
	 * Removes the range rows of the partition: all of them, or only the instance's row when an
	 * instance is given. Not committed.
	 */
	protected void deletePartitionFromPRTable(Partition partition, int inst, Connection writeCon) throws PssInternalException
	{
		String sql = "DELETE FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = ? AND PWPR_PARTITION_NAME = ? " + instanceFilter(inst);
		PreparedStatement pstmt = null;
		try
		{
			pstmt = writeCon.prepareStatement(sql);
			pstmt.setString(1, m_tableName);
			pstmt.setString(2, partition.getPartitionName());
			if (inst != 0)
				pstmt.setInt(3, inst);
			pstmt.executeUpdate();
		}
		catch (SQLException e)
		{
			m_logger.log(Level.CONFIG, "2050323", null, new Object[] { sql }, e);
			throw new InfraException(e, "Unable to remove partition " + partition.getPartitionName() + " of " + m_tableName);
		}
		finally
		{
			close(null, pstmt);
		}
	}

	/**
	 * After a purge: the table range of the instance starts with the first partition left.
	 * Not committed.
	 */
	protected void updateTableRange(String tableName, int summaryLevel, int inst, Connection writeCon) throws SQLException
	{
		// Parameters: table name, the instance only when not 0, table name, instance. When no
		// partition is left MIN gives NULL, and the start becomes NULL.
		String sql = "UPDATE PS_PWTR_TABLE_RANGE SET PWTR_START_TIMESTAMP = " +
				"(SELECT MIN(PWPR_START_TIMESTAMP) FROM PS_PWPR_PARTITION_RANGE WHERE PWPR_TABLE_NAME = ? " + instanceFilter(inst) + ") " +
				"WHERE PWTR_TABLE_NAME = ? AND PWTR_PWII_ID = ?";
		PreparedStatement pstmt = writeCon.prepareStatement(sql);
		try
		{
			int i = 0;
			pstmt.setString(++i, tableName);
			if (inst != 0)
				pstmt.setInt(++i, inst);
			pstmt.setString(++i, tableName);
			pstmt.setInt(++i, inst);
			pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	/**
	 * The WHERE clause choosing the partitions of a one-level table that are out of retention.
	 * Binds: table name, retention date.
	 */
	protected String getRetentionOneLevel(int summaryLevel)
	{
		// summaryLevel is written into the text. A partition ending exactly at the retention date
		// is out of retention.
		return "PWPR_TABLE_NAME = ? AND PWPR_SUMMARY_LEVEL = " + summaryLevel + " AND PWPR_END_TIMESTAMP <= ?";
	}

	/**
	 * The same for the subpartitions of one instance of a two-level table. Binds: table name,
	 * retention date, instance.
	 */
	protected String getRetentiontTwoLevel(int summaryLevel)
	{
		// The instance is bound third, after the table name and the retention date.
		return getRetentionOneLevel(summaryLevel) + " AND PWPR_PWII_ID = ?";
	}

	/**
	 * Midnight (local time) of the date's day.
	 */
	public static Timestamp getStartOfDay(Timestamp date)
	{
		// Uses the JVM's default time zone, so the partition days follow the server's local
		// midnight.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	private static void close(ResultSet rs, PreparedStatement pstmt)
	{
		try
		{
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
		}
		catch (SQLException e)
		{
			// Close errors are logged, not thrown.
			m_logger.log(Level.CONFIG, "2050099", "Unable to close the statement", (Object[]) null, e);
		}
	}
}
