package com.sydalia.fs.reports.db.forecast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Forecasts a counter of each instance from its history. The history rows are instance name,
 * time, value and count sum, in that column order and sorted by instance and time. The history is
 * cut into buckets of m_day_interval days, numbered from 1 at the first day of the history; a
 * model (calculation) learns the buckets of an instance and gives the buckets after the history
 * up to the last forecast date. getForecastData then holds, by instance, a list of [time, value]
 * pairs, a pair a bucket.
 */
public abstract class Forecaster
{
	/** A row of the history. */
	public static class DataEntry
	{
		public Timestamp m_d;
		public double m_value;
		public double m_countSum;

		public DataEntry(Timestamp d, double value, double countSum)
		{
			m_d = d;
			m_value = value;
			m_countSum = countSum;
		}
	}

	/**
	 * Milliseconds in a day.
	 */
	private static final long DAY = 86400000L;

	/** The date of the last forecast point. */
	protected Timestamp m_lastDate;
	/** The end of the history: the given end date, else the time of the last row. */
	protected Timestamp m_end_date;
	protected int m_day_interval = 1;
	/** The first day of the history, in days since 1970 (local time). */
	protected long m_start_day;
	/** m the maximum, a the average (weighted by count sum), else the sum of a bucket's rows. */
	protected String m_counterType;
	protected ArrayList<String> m_inst_names = new ArrayList<String>();
	protected HashMap<String, ArrayList<DataEntry>> m_instances = new HashMap<String, ArrayList<DataEntry>>();
	protected HashMap<String, DataSet> m_resDS = new HashMap<String, DataSet>();
	private HashMap<String, ArrayList<ArrayList<Object>>> m_forecastData = new HashMap<String, ArrayList<ArrayList<Object>>>();

	public Forecaster(Timestamp lastDate) throws SQLException, ForecastException
	{
		m_lastDate = lastDate;
	}

	public Forecaster(ResultSet data, Timestamp lastDate, Timestamp endDate, String counterType) throws SQLException,
			ForecastException
	{
		this(data, lastDate, 1, counterType);
		// Set after the rows are read, so a given end date takes the place of the last row's time.
		m_end_date = endDate;
	}

	public Forecaster(ResultSet data, Timestamp lastDate, String counterType) throws SQLException, ForecastException
	{
		this(data, lastDate, 1, counterType);
	}

	public Forecaster(ResultSet data, Timestamp lastDate, int day_interval, String counterType) throws SQLException,
			ForecastException
	{
		this(lastDate);
		m_day_interval = day_interval;
		m_counterType = counterType;
		// Throws when the result set has no rows.
		while (data.next())
			addEntry(data.getString(1), new DataEntry(data.getTimestamp(2), data.getDouble(3), data.getDouble(4)));
		if (m_inst_names.isEmpty())
			throw new ForecastException("Not enough history data for capacity planning");
	}

	private void addEntry(String instName, DataEntry entry)
	{
		ArrayList<DataEntry> entries = m_instances.get(instName);
		if (entries == null)
		{
			entries = new ArrayList<DataEntry>();
			m_instances.put(instName, entries);
			m_inst_names.add(instName);
		}
		entries.add(entry);
		long day = day(entry.m_d);
		// Keeps the latest row's time while no end date is given.
		if (m_end_date == null || entry.m_d.after(m_end_date))
			m_end_date = entry.m_d;
		// 0 stands for "not set yet".
		if (m_start_day == 0 || day < m_start_day)
			m_start_day = day;
	}

	/** The day of a time, in days since 1970 in local time. */
	@SuppressWarnings("deprecation")
	private static long day(Timestamp d)
	{
		// getTimezoneOffset is in minutes, west of UTC positive, so subtracting it gives local
		// time before the division into days.
		return (d.getTime() - d.getTimezoneOffset() * 60 * 1000) / DAY;
	}

	/** The bucket of a time. */
	protected double bucket(Timestamp d)
	{
		// Integer division: with 7-day buckets, a day 10 days after the start is in bucket 10/7+1
		// = 2, and the first day is in bucket 1.
		return (day(d) - m_start_day) / m_day_interval + 1;
	}

	/** The model's forecast of the test points, learnt from the history points. */
	public abstract DataSet calculation(DataSet learnSet, DataSet test);

	/** Forecasts every instance. */
	public void doForecasting() throws ForecastException
	{
		// Forecasting needs the last date at or after the end of the history.
		if (m_lastDate.before(m_end_date))
			throw new ForecastException("Wrong last prediction time" + m_lastDate);
		for (String instName : m_inst_names)
		{
			// Example: end of history in bucket 30 and last date in bucket 37 give test buckets
			// 31..37; both in one bucket gives an empty set.
			DataSet test = prepareFutureDataSet(instName, 0, m_end_date, m_lastDate);
			DataSet resDS = prepareSummaryDataSet(test);
			resDS.join(calculation(prepareDataSet(m_instances.get(instName)), test), m_counterType);
			m_resDS.put(instName, resDS);
		}
		saveData();
	}

	/** A point a history row, at the row's bucket. */
	public DataSet prepareDataSet(ArrayList<DataEntry> data)
	{
		DataSet result = new DataSet();
		for (DataEntry de : data)
		{
			DataPoint dp = new DataPoint(de.m_value);
			dp.setIndependentValue(bucket(de.m_d));
			dp.setCountSum(de.m_countSum);
			result.add(dp);
		}
		return result;
	}

	/** Zero points at the buckets after the one of "from", up to the one of "to", in the hour group. */
	public DataSet prepareFutureDataSet(String instName, int hourGroup, Timestamp from, Timestamp to)
	{
		DataSet result = new DataSet();
		// Buckets are whole numbers held as doubles, so x steps by 1 exactly.
		for (double x = bucket(from) + 1; x <= bucket(to); x++)
		{
			DataPoint dp = new DataPoint(0);
			dp.setIndependentValue(x);
			dp.setHourGroup(hourGroup);
			result.add(dp);
		}
		return result;
	}

	/** Zero points at the buckets of the test set, which the forecast is joined into. */
	public DataSet prepareSummaryDataSet(DataSet test)
	{
		DataSet result = new DataSet();
		for (DataPoint dp : test.getDataPoints())
		{
			DataPoint zero = new DataPoint(0);
			zero.setIndependentValue(dp.getIndependentValue());
			result.add(zero);
		}
		return result;
	}

	/** Turns the forecast buckets into [time of the bucket's first day, value] pairs. */
	protected void saveData()
	{
		m_forecastData = new HashMap<String, ArrayList<ArrayList<Object>>>();
		for (String instName : m_resDS.keySet())
		{
			ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
			for (DataPoint dp : m_resDS.get(instName).getDataPoints())
			{
				// Reverses bucket: with 7-day buckets, bucket 2 starts 7 days after m_start_day.
				long day = m_start_day + ((long) dp.getIndependentValue() - 1) * m_day_interval;
				Timestamp local = new Timestamp(day * DAY);
				ArrayList<Object> row = new ArrayList<Object>();
				// Adds back the zone offset that day() removed, so the time is local midnight of
				// that day.
				row.add(new Timestamp(day * DAY + local.getTimezoneOffset() * 60 * 1000L));
				row.add(new Double(dp.getDependentValue()));
				rows.add(row);
			}
			m_forecastData.put(instName, rows);
		}
	}

	/** By instance name, the [Timestamp, Double] pairs of the forecast. */
	public HashMap<String, ArrayList<ArrayList<Object>>> getForecastData()
	{
		return m_forecastData;
	}
}
