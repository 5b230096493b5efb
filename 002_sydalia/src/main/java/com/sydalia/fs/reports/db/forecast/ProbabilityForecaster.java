/*
 * Forecaster whose calculation fits a ProbabilityRegression to the learning set and forecasts the
 * test set. The regression uses the stored probability, which starts at 0 and must be changed with
 * setProbability before calculation for a different value to take effect.
 */
package com.sydalia.fs.reports.db.forecast;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ProbabilityForecaster extends Forecaster {

	private double probability = 0;
	
	public ProbabilityForecaster( ResultSet data, Timestamp lastDate, int day_interval, String counterType ) throws SQLException, ForecastException {
		super( data, lastDate, day_interval, counterType );
	}
	
	public ProbabilityForecaster( ResultSet data, Timestamp lastDate, String counterType ) throws SQLException, ForecastException {
		// Defaults the day interval to 1.
		this( data, lastDate, 1, counterType );
	}

	public ProbabilityForecaster(Timestamp lastDate) throws SQLException,
			ForecastException {
		super(lastDate);
	}

	public ProbabilityForecaster(ResultSet data, Timestamp lastDate,
			Timestamp endDate, String counterType) throws SQLException,
			ForecastException {
		super(data, lastDate, endDate, counterType);
	}

	public void setProbability( double d ) {
		probability = d;
	}
	
	
	public double getProbability() {
		return probability;
	}

	public DataSet calculation(DataSet learnSet, DataSet test) {

		DataSet result;
		// A fresh model is built on every call, so no fitted state carries over between calls, and
		// the probability is read at call time.
		ForecastingModel probModel = new ProbabilityRegression( probability );
      	probModel.init( learnSet );
    	result = probModel.forecast( test );
		return result;
	}

}
