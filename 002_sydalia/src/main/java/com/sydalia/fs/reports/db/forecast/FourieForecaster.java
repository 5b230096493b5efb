/*
 * Forecasts the test points' values with a FourieModel fitted to the learning set; the constructor
 * only hands its arguments to Forecaster.
 */
package com.sydalia.fs.reports.db.forecast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Forecaster that fits a Fourier series (FourieModel) to each instance's history.
 */
public class FourieForecaster extends Forecaster
{
	public FourieForecaster(ResultSet data, Timestamp lastDate, int day_interval, String counterType)
			throws SQLException, ForecastException
	{
		super(data, lastDate, day_interval, counterType);
	}

	public DataSet calculation(DataSet learnSet, DataSet test)
	{
		// A new model for each call, so no fit carries over from one call to the next.
		ForecastingModel model = new FourieModel();
		model.init(learnSet);
		return model.forecast(test);
	}
}
