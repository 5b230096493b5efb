/*
 * Wraps a RegressionModel: init, getSAE and getMAXE delegate to it. forecast takes the
 * regression's predictions and shifts each one by the error value the regression returns for the
 * stored probability. init must run before forecast.
 */
package com.sydalia.fs.reports.db.forecast;

import java.util.Iterator;

public class ProbabilityRegression implements ForecastingModel {

	private double m_probability = 0;
	
	private RegressionModel regM = null;
	
	public ProbabilityRegression( double probability ) {
		m_probability = probability;
		regM = new RegressionModel();
	}
  
    public void init(DataSet dataSet) {
        regM.init( dataSet );
    }

    public double getSAE() {
    	return regM.getSAE();
    }

    public double getMAXE() {
    	return regM.getMAXE();
    }

    public DataSet forecast(DataSet dataSet) {
    	// The parameter is replaced by the regression's result, and the shift is applied in place
    	// to that set's points.
    	dataSet = regM.forecast( dataSet );
    	Iterator it = dataSet.iterator();
    	// The error is computed once, outside the loop, so every point gets the same shift; a
    	// prediction of 10 with an error of 1.5 becomes 11.5.
    	double error = regM.getProbabilityError( m_probability );
    	while ( it.hasNext() ) {
    		DataPoint dp = (DataPoint)it.next();
    		double y = dp.getDependentValue();
    		dp.setDependentValue( y + error );
    	}
    	return dataSet;
    }
  
    
    public String getForecastType() {
        return "Single variable regression with Probability maximum error value.";
    }

    public String toString() {
    	return regM.toString() + " with maxError = " + getMAXE() + " and probability = " + m_probability;
    }
	
}
