package com.sydalia.fs.shared;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * When a report runs: its repeat type (0 once, 1 hourly, 2 daily, 3 weekly, 4 monthly, 7 never),
 * the first and last run, and the time of the run. An hourly run keeps only its minute
 * (getMinutes), the others keep the hour and minute (getHour, getMin). The week day and month day
 * matter to weekly and monthly runs. The callers pass 0 as the last argument of setSchedule; the
 * schedule does not keep it.
 */
public class Schedule
{
	private int m_repeatType;
	private Timestamp m_defaultTime;
	private Timestamp m_repeatStartTime;
	private Timestamp m_repeatEndTime;
	private String m_monthday = "0";
	private String m_weekday = "0";
	private String m_hour = "0";
	private String m_min = "0";
	private String m_minutes = "0";
	private String m_seconds = "0";

	/**
	 * The start and end take the given time too, so a schedule that is never set still has all
	 * three times.
	 */
	public Schedule(int repeatType, Timestamp defaultTime)
	{
		m_repeatType = repeatType;
		m_defaultTime = defaultTime;
		m_repeatStartTime = defaultTime;
		m_repeatEndTime = defaultTime;
	}

	/** Never: the report is not scheduled. */
	public void setSchedule(int repeatType)
	{
		m_repeatType = repeatType;
	}

	/** Once, at the given date and time. */
	public void setSchedule(int repeatType, String year, String month, String day, String hour, String min, String seconds,
			long offset)
	{
		// A once run starts and ends on the same date; the day-of value is 0, since only weekly
		// and monthly runs keep one.
		setSchedule(repeatType, year, month, day, year, month, day, hour, min, seconds, "0", offset);
	}

	/** Hourly, at the given minute, from the start date to the end date. */
	public void setSchedule(int repeatType, String year, String month, String day, String endYear, String endMonth,
			String endDay, String minutes, String seconds, long offset)
	{
		// The hour goes in as 0, so the start and end fall at the given minute past midnight.
		setSchedule(repeatType, year, month, day, endYear, endMonth, endDay, "0", minutes, seconds, "0", offset);
		// The delegated call stored the minute in m_min; an hourly run keeps it only in m_minutes.
		m_min = "0";
		m_minutes = minutes;
	}

	/**
	 * Daily, weekly (day is the week day) or monthly (day is the month day), at the given time,
	 * from the start date to the end date.
	 */
	public void setSchedule(int repeatType, String year, String month, String day, String endYear, String endMonth,
			String endDay, String hour, String min, String seconds, String dayOf, long offset)
	{
		m_repeatType = repeatType;
		m_hour = hour;
		m_min = min;
		m_seconds = seconds;
		// A day-of value that does not match the repeat type is dropped, so a weekly schedule
		// never carries a month day, nor a monthly one a week day.
		m_weekday = repeatType == 3 ? dayOf : "0";
		m_monthday = repeatType == 4 ? dayOf : "0";
		m_repeatStartTime = time(year, month, day, hour, min, seconds);
		// Both ends take the same time of day; only the date differs.
		m_repeatEndTime = time(endYear, endMonth, endDay, hour, min, seconds);
		// The default time follows the new start.
		m_defaultTime = m_repeatStartTime;
	}

	private static Timestamp time(String year, String month, String day, String hour, String min, String seconds)
	{
		Calendar c = Calendar.getInstance();
		// Zeroes the milliseconds and every field that is not set, so equal arguments always give
		// equal timestamps.
		c.clear();
		// The month is 1-based here and 0-based in Calendar: "3" becomes 2, March. The time is
		// read in the JVM's default time zone, and a non-numeric string throws
		// NumberFormatException.
		c.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour),
				Integer.parseInt(min), Integer.parseInt(seconds));
		return new Timestamp(c.getTimeInMillis());
	}

	public int getRepeatType()
	{
		return m_repeatType;
	}

	public void setRepeatType(int repeatType)
	{
		m_repeatType = repeatType;
	}

	public Timestamp getDefaultTime()
	{
		return m_defaultTime;
	}

	public void setDefaultTime(Timestamp defaultTime)
	{
		m_defaultTime = defaultTime;
	}

	public Timestamp getRepeatStartTime()
	{
		return m_repeatStartTime;
	}

	public void setRepeatStartTime(Timestamp repeatStartTime)
	{
		m_repeatStartTime = repeatStartTime;
	}

	public Timestamp getRepeatEndTime()
	{
		return m_repeatEndTime;
	}

	public void setRepeatEndTime(Timestamp repeatEndTime)
	{
		m_repeatEndTime = repeatEndTime;
	}

	public String getMonthday()
	{
		return m_monthday;
	}

	public void setMonthday(String monthday)
	{
		m_monthday = monthday;
	}

	public String getWeekday()
	{
		return m_weekday;
	}

	public void setWeekday(String weekday)
	{
		m_weekday = weekday;
	}

	public String getHour()
	{
		return m_hour;
	}

	public void setHour(String hour)
	{
		m_hour = hour;
	}

	public String getMin()
	{
		return m_min;
	}

	public void setMin(String min)
	{
		m_min = min;
	}

	public String getMinutes()
	{
		return m_minutes;
	}

	public void setMinutes(String minutes)
	{
		m_minutes = minutes;
	}

	public String getSeconds()
	{
		return m_seconds;
	}

	public void setSeconds(String seconds)
	{
		m_seconds = seconds;
	}
}
