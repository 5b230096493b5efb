package com.sydalia.shared.loader;

import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.pw.TimeRangeTableManager;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.Timestamp;

/**
 * What the statistics loader loaded for one instance of one table in this run.
 * <ul>
 * <li>start/end time: the earliest and latest row timestamps loaded by this object;</li>
 * <li>prev start/end time: the range of the rows of the current commit period. A period ends
 * with updatePrevTime or updateTableRange; its range stays readable until the next row starts a
 * new period;</li>
 * <li>hour change: whether the last row is in another hour than the row before it.</li>
 * </ul>
 * The stored PS_PWTR_TABLE_RANGE row is read at construction: rows not after its end time count
 * as already loaded.
 */
public class LoadedInstanceInformation
{
	private static final long MILLIS_IN_HOUR = 3600000L;

	private int m_instanceId;
	private String m_tableName;
	private TimeRangeTableManager m_trtm;
	/** The end of the stored table range when this object was made, or null. */
	private Timestamp m_loadedUntil;

	private Timestamp m_startTime = null;
	private Timestamp m_endTime = null;
	private Timestamp m_prevStartTime = null;
	private Timestamp m_prevEndTime = null;
	private boolean m_periodClosed = false;

	private long m_lastHour = -1;
	private boolean m_hourChanged = false;
	private boolean m_minTimeChanged = false;

	public LoadedInstanceInformation(Connection conn, String tableName, int instanceId) throws PssInternalException
	{
		m_instanceId = instanceId;
		m_tableName = tableName;
		// The summary level is taken from the table name.
		m_trtm = new TimeRangeTableManager(conn, instanceId, tableName, StatisticsTable.getEnumSummaryLevel(tableName));
		// Read once. Ranges widened by this run do not move it, so isHourLoaded answers only about
		// data stored before.
		m_loadedUntil = m_trtm.getEndDate();
	}

	public int getInstanceID()
	{
		return m_instanceId;
	}

	public String getTableName()
	{
		return m_tableName;
	}

	public Timestamp getStartTime()
	{
		return m_startTime;
	}

	public Timestamp getEndTime()
	{
		return m_endTime;
	}

	public Timestamp getPrevStartTime()
	{
		return m_prevStartTime;
	}

	public Timestamp getPrevEndTime()
	{
		return m_prevEndTime;
	}

	/**
	 * True when the table already held data of this instance up to this time or later.
	 */
	public boolean isHourLoaded(Timestamp time)
	{
		// A row exactly at the stored end counts as loaded. With no stored range, nothing does.
		return m_loadedUntil != null && !time.after(m_loadedUntil);
	}

	/**
	 * Records one loaded row.
	 */
	public void updateTime(Timestamp time)
	{
		if (m_periodClosed)
		{
			m_prevStartTime = null;
			m_prevEndTime = null;
			m_periodClosed = false;
		}
		m_minTimeChanged = m_prevStartTime == null || time.before(m_prevStartTime);
		if (m_minTimeChanged)
			m_prevStartTime = time;
		if (m_prevEndTime == null || time.after(m_prevEndTime))
			m_prevEndTime = time;
		if (m_startTime == null || time.before(m_startTime))
			m_startTime = time;
		if (m_endTime == null || time.after(m_endTime))
			m_endTime = time;

		// Whole hours since the epoch. For example, 7,200,000 ms gives hour 2 and 7,199,999 ms
		// gives hour 1, so 00:59:59 and 01:00:00 UTC differ.
		long hour = time.getTime() / MILLIS_IN_HOUR;
		// The first row never counts as a change. After that, any other hour does, moving back as
		// well as forward.
		m_hourChanged = m_lastHour != -1 && hour != m_lastHour;
		m_lastHour = hour;
	}

	/**
	 * True when the last recorded row moved the start of the current period back (or began it).
	 */
	public boolean wasMinTimeChanged()
	{
		return m_minTimeChanged;
	}

	public boolean wasHourChanged()
	{
		return m_hourChanged;
	}

	/**
	 * Ends the current commit period.
	 */
	public void updatePrevTime()
	{
		m_periodClosed = true;
		// The hour flag is cleared, so a period closed on an hour change does not report it again.
		// The last hour is kept, so the next row is compared with the row before the close.
		m_hourChanged = false;
	}

	/**
	 * Widens the stored table range with the current period and ends the period. Not committed
	 * here.
	 */
	public void updateTableRange() throws PssInternalException
	{
		// A period with no rows leaves the stored range untouched.
		if (m_prevStartTime != null)
			m_trtm.widenTimeRange(m_prevStartTime, m_prevEndTime);
		updatePrevTime();
	}

	/**
	 * Releases the statement kept for the table range.
	 */
	public void closeTableRange()
	{
		m_trtm.clearStatement();
	}
}
