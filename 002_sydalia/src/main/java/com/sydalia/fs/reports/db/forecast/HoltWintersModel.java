package com.sydalia.fs.reports.db.forecast;

import java.util.Iterator;

/**
 * Additive Holt-Winters model (triple exponential smoothing): a level, a trend and a seasonal
 * part for each place in a period of periodSize points. The history's influence is the smoothing
 * constant of all three: the smaller it is, the more the older points weigh. The points are taken
 * as one apart, in order.
 */
public class HoltWintersModel implements ForecastingModel
{
	private int m_periodSize;
	private double m_influence;
	private double m_level;
	private double m_trend;
	private double[] m_season;
	private double m_firstX;
	private double m_lastX;
	private double m_sae = 0;
	private double m_maxe = 0;
	private boolean m_initialized = false;

	public HoltWintersModel(int periodSize, float historicalInfluence)
	{
		// A period size below 1 is taken as 1, so the t % p place and the seasonal array never
		// meet a size of 0.
		m_periodSize = Math.max(periodSize, 1);
		m_influence = historicalInfluence;
	}

	public void init(DataSet dataSet)
	{
		int n = dataSet.size();
		int p = m_periodSize;
		double[] y = new double[n];
		Iterator<DataPoint> it = dataSet.iterator();
		for (int i = 0; i < n; i++)
		{
			DataPoint dp = it.next();
			y[i] = dp.getDependentValue();
			if (i == 0)
				m_firstX = dp.getIndependentValue();
			// Only the first and last x are kept. The points in between are taken as one apart,
			// whatever their x.
			m_lastX = dp.getIndependentValue();
		}
		// The first period gives the level and the seasonal parts, the first two the trend.
		int first = Math.min(p, n);
		m_level = 0;
		for (int i = 0; i < first; i++)
			m_level += y[i] / first;
		m_trend = 0;
		// With two full periods, the trend is the mean change per point between them. With p = 2
		// and y = 1, 2, 5, 6 it is ((5-1)+(6-2))/(2*2) = 2.
		if (n >= 2 * p)
			for (int i = 0; i < p; i++)
				m_trend += (y[p + i] - y[i]) / ((double) p * p);
		else if (n > 1)
			m_trend = (y[Math.min(p, n - 1)] - y[0]) / Math.min(p, n - 1);
		// Places of the period that a short history does not reach keep a seasonal part of 0.
		m_season = new double[p];
		for (int i = 0; i < first; i++)
			m_season[i] = y[i] - m_level;
		double a = m_influence;
		m_sae = 0;
		m_maxe = 0;
		for (int t = 0; t < n; t++)
		{
			int s = t % p;
			// The error is measured against the forecast made before the point is learned, so SAE
			// and MAXE are one-step forecasting errors.
			double error = Math.abs(y[t] - (m_level + m_trend + m_season[s]));
			m_sae += error;
			m_maxe = Math.max(m_maxe, error);
			// The trend update needs both the new and the old level, so m_level is replaced only
			// after the trend and the season.
			double level = a * (y[t] - m_season[s]) + (1 - a) * (m_level + m_trend);
			m_trend = a * (level - m_level) + (1 - a) * m_trend;
			m_season[s] = a * (y[t] - level) + (1 - a) * m_season[s];
			m_level = level;
		}
		m_initialized = true;
	}

	public double getSAE()
	{
		if (!m_initialized)
			throw new RuntimeException("Model not initialized yet.");
		return m_sae;
	}

	public double getMAXE()
	{
		if (!m_initialized)
			throw new RuntimeException("Model not initialized yet.");
		return m_maxe;
	}

	/** The points of the set with the values forecast at their x, counted on from the history's last point. */
	public DataSet forecast(DataSet dataSet)
	{
		DataSet result = new DataSet();
		for (DataPoint point : dataSet.getDataPoints())
		{
			double x = point.getIndependentValue();
			// The seasonal place counts from the history's first x. An x before it gives a
			// negative remainder, which is moved into 0..p-1 below.
			int s = (int) Math.round(x - m_firstX) % m_periodSize;
			// The trend counts from the history's last x, because the level left by init() is the
			// level there. x = lastX + 2 adds two trends.
			DataPoint dp = new DataPoint(m_level + (x - m_lastX) * m_trend + m_season[s < 0 ? s + m_periodSize : s]);
			dp.setIndependentValue(x);
			result.add(dp);
		}
		return result;
	}

	public String getForecastType()
	{
		return "Holt-Winters";
	}
}
