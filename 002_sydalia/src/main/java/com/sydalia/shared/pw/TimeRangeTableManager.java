package com.sydalia.shared.pw;

import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Keeps the row of PS_PWTR_TABLE_RANGE for one instance and table: the earliest and latest data
 * timestamp held in that table. The row is read (and by default created with null timestamps) in
 * the constructor; the update methods write the row and the cached values. Nothing is committed
 * here: the owner of the connection commits.
 */
public class TimeRangeTableManager
{
	private static final String GET_RANGE = "SELECT PWTR_START_TIMESTAMP, PWTR_END_TIMESTAMP FROM PS_PWTR_TABLE_RANGE " +
											"WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ?";

	private static final String INSERT_RANGE = "INSERT INTO PS_PWTR_TABLE_RANGE(" +
											"PWTR_PWII_ID,PWTR_TABLE_NAME,PWTR_START_TIMESTAMP,PWTR_END_TIMESTAMP,PWTR_SUMMARY_LEVEL)" +
											" VALUES (?,?,?,?,?)";

	private static final String UPDATE_RANGE = "UPDATE PS_PWTR_TABLE_RANGE SET PWTR_START_TIMESTAMP = ?, PWTR_END_TIMESTAMP = ? " +
											"WHERE PWTR_PWII_ID = ? AND PWTR_TABLE_NAME = ?";

	private Connection m_conn = null;
	private int m_instanceId = 0;
	private String m_tableName = null;
	private int m_summaryLevel = 0;
	private boolean m_instanceExist = false;

	private Timestamp m_startDate = null;
	private Timestamp m_endDate = null;

	/** The update statement, prepared on first use and kept until clearStatement. */
	private PreparedStatement m_updateStmt = null;

	/**
	 * Creates the row when it is missing.
	 */
	public TimeRangeTableManager(Connection conn, int instanceId, String tableName, int summaryLevel)
		throws PssInternalException
	{
		this(conn, instanceId, tableName, summaryLevel, true);
	}

	/**
	 * @param createIfMissing when false a missing row is not inserted and isInstanceExist returns
	 *        false; the update methods then change no row.
	 */
	public TimeRangeTableManager(Connection conn, int instanceId, String tableName, int summaryLevel,
			boolean createIfMissing) throws PssInternalException
	{
		m_conn = conn;
		m_instanceId = instanceId;
		m_tableName = tableName;
		m_summaryLevel = summaryLevel;
		readRange(createIfMissing);
	}

	private void readRange(boolean createIfMissing) throws PssInternalException
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = m_conn.prepareStatement(GET_RANGE);
			pstmt.setInt(1, m_instanceId);
			pstmt.setString(2, m_tableName);
			rs = pstmt.executeQuery();
			if (rs.next())
			{
				// A found row's bounds may be null; they are taken as they are.
				m_startDate = rs.getTimestamp(1);
				m_endDate = rs.getTimestamp(2);
				m_instanceExist = true;
			}
			else if (createIfMissing)
			{
				// The new row has null bounds. The summary level is written only here and is never
				// updated.
				insertRange();
				m_instanceExist = true;
			}
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Cannot read the time range of table " + m_tableName + " instance " + m_instanceId);
		}
		finally
		{
			// Runs also when the insert fails, so the select is always closed.
			close(rs, pstmt);
		}
	}

	private void insertRange() throws SQLException
	{
		PreparedStatement pstmt = m_conn.prepareStatement(INSERT_RANGE);
		try
		{
			pstmt.setInt(1, m_instanceId);
			pstmt.setString(2, m_tableName);
			pstmt.setNull(3, java.sql.Types.TIMESTAMP);
			pstmt.setNull(4, java.sql.Types.TIMESTAMP);
			pstmt.setInt(5, m_summaryLevel);
			pstmt.executeUpdate();
		}
		finally
		{
			pstmt.close();
		}
	}

	public int getInstanceId()
	{
		return m_instanceId;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public int getSummaryLevel()
	{
		return m_summaryLevel;
	}

	public boolean isInstanceExist()
	{
		return m_instanceExist;
	}

	public Timestamp getStartDate()
	{
		return m_startDate;
	}

	public Timestamp getEndDate()
	{
		return m_endDate;
	}

	public void updateStartTimeRange(Timestamp start) throws PssInternalException
	{
		updateTimeRange(start, m_endDate);
	}

	public void updateEndTimeRange(Timestamp end) throws PssInternalException
	{
		updateTimeRange(m_startDate, end);
	}

	/**
	 * Writes both bounds; the cached values change only when the update succeeds.
	 */
	public void updateTimeRange(Timestamp start, Timestamp end) throws PssInternalException
	{
		try
		{
			// Prepared once and reused by every update; it stays open until clearStatement is
			// called.
			if (m_updateStmt == null)
				m_updateStmt = m_conn.prepareStatement(UPDATE_RANGE);
			DBUtilities.setPwNullableTimestamp(m_updateStmt, 1, start);
			DBUtilities.setPwNullableTimestamp(m_updateStmt, 2, end);
			m_updateStmt.setInt(3, m_instanceId);
			m_updateStmt.setString(4, m_tableName);
			m_updateStmt.executeUpdate();
			// The row count is not checked. When no row exists (createIfMissing false), the cached
			// values still change.
			m_startDate = start;
			m_endDate = end;
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Cannot update the time range of table " + m_tableName + " instance " + m_instanceId);
		}
	}

	/**
	 * Sets the start to the earliest timestamp left in the table (after a purge); the end stays.
	 * The column prefix is the table's shortcut, e.g. "ABCD" gives ABCD_TIMESTAMP.
	 */
	public void updateMinStartTime(String prefix) throws PssInternalException
	{
		Timestamp[] minMax = selectMinMax(m_tableName, prefix);
		// On an empty table the minimum is null, and the end is cleared with it, so the range
		// becomes null..null rather than an end without a start.
		updateTimeRange(minMax[0], minMax[0] == null ? null : m_endDate);
	}

	/**
	 * Sets both bounds to the earliest and latest timestamps now held in the table.
	 */
	public void updateMinMaxFromTable() throws PssInternalException
	{
		// The prefix is characters 3 to 6 of the table name, e.g. "PW_ABCD_DATA" gives "ABCD", so
		// the name needs at least 7 characters.
		Timestamp[] minMax = selectMinMax(m_tableName, m_tableName.substring(3, 7));
		updateTimeRange(minMax[0], minMax[1]);
	}

	/**
	 * Widens the range to cover the rows just loaded: the rows of the temporary table, or of the
	 * loaded table when there is no temporary table. Both have the loaded table's columns.
	 */
	public void updateMinMaxFromTempTable(String temporaryTable, String loadedTable) throws PssInternalException
	{
		String source = temporaryTable != null ? temporaryTable : loadedTable;
		Timestamp[] minMax = selectMinMax(source, loadedTable.substring(3, 7));
		// MIN is null only when no row matched, and then MAX is null too. Loading nothing leaves
		// the range unchanged.
		if (minMax[0] != null)
			widenTimeRange(minMax[0], minMax[1]);
	}

	/**
	 * Widens the stored range so that it covers start..end (both not null).
	 */
	public void widenTimeRange(Timestamp start, Timestamp end) throws PssInternalException
	{
		// A null stored bound is replaced by the new one. Stored 10:00..12:00 widened by
		// 09:00..11:00 gives 09:00..12:00.
		updateTimeRange((m_startDate == null || start.before(m_startDate)) ? start : m_startDate,
				(m_endDate == null || end.after(m_endDate)) ? end : m_endDate);
	}

	/**
	 * MIN and MAX of prefix_TIMESTAMP in the table, for this instance. Instance 0 stands for the
	 * tables without an instance column (environment tables), so no instance filter is used.
	 */
	private Timestamp[] selectMinMax(String table, String prefix) throws PssInternalException
	{
		StringBuffer select = new StringBuffer().append("SELECT MIN(").append(prefix).append("_TIMESTAMP), MAX(")
			.append(prefix).append("_TIMESTAMP) FROM ").append(table);
		// The placeholder exists only for a non-zero instance, so it must be bound under the same
		// test below.
		if (m_instanceId != 0)
			select.append(" WHERE ").append(prefix).append("_PWII_INSTANCE_ID = ?");
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			pstmt = m_conn.prepareStatement(select.toString());
			if (m_instanceId != 0)
				pstmt.setInt(1, m_instanceId);
			rs = pstmt.executeQuery();
			if (rs.next())
				return new Timestamp[] { rs.getTimestamp(1), rs.getTimestamp(2) };
			// An aggregate without GROUP BY gives one row, with nulls on an empty table; no row at
			// all is read the same way, as two null bounds.
			return new Timestamp[2];
		}
		catch (SQLException e)
		{
			throw new InfraException(e, "Cannot read the time range from table " + table);
		}
		finally
		{
			close(rs, pstmt);
		}
	}

	/**
	 * Closes the kept update statement. Safe to call more than once.
	 */
	public void clearStatement()
	{
		if (m_updateStmt != null)
		{
			try
			{
				m_updateStmt.close();
			}
			catch (SQLException e)
			{
				// nothing to do, the statement is dropped anyway
			}
			// Dropped even when close fails, so the next update prepares a new statement.
			m_updateStmt = null;
		}
	}

	private static void close(ResultSet rs, PreparedStatement pstmt)
	{
		try
		{
			// The result set is closed before its statement.
			if (rs != null)
				rs.close();
			if (pstmt != null)
				pstmt.close();
		}
		catch (SQLException e)
		{
			// nothing to do
		}
	}
}
