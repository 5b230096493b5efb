package com.sydalia.fs.reports.db.forecast;

/**
 * A model that learns from the history of a counter and forecasts its values.
 */
public interface ForecastingModel
{
	/**
	 * Fits the model to the history.
	 */
	void init(DataSet dataSet);

	/**
	 * @return the sum of the absolute errors of the fit
	 */
	double getSAE();

	/**
	 * @return the largest absolute error of the fit
	 */
	double getMAXE();

	/**
	 * @return the points of the set, with the values that the model forecasts for them
	 */
	DataSet forecast(DataSet dataSet);

	/**
	 * A name for the kind of model, such as "Holt-Winters" or "Single variable regression".
	 */
	String getForecastType();
}
