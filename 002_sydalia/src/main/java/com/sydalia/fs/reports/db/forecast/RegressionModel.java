package com.sydalia.fs.reports.db.forecast;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Single variable linear regression: y = a + b*x, fitted to the training points by least squares.
 */
public class RegressionModel implements ForecastingModel {

	private double a = 0.0;
	private double b = 0.0;
	private double sae = 0;
	private double maxe = 0;
	/** The training points' errors (value less fitted value), smallest first. */
	private double[] errors = new double[0];
	private boolean initialized = false;

	public void init(DataSet dataSet) {
		int n = dataSet.size();
		double[] x = new double[n];
		double[] y = new double[n];
		Iterator<DataPoint> it = dataSet.iterator();
		for (int i = 0; i < n; i++) {
			DataPoint dp = it.next();
			x[i] = dp.getIndependentValue();
			y[i] = dp.getDependentValue();
		}
		double sx = 0, sy = 0, sxx = 0, sxy = 0;
		for (int i = 0; i < n; i++) {
			sx += x[i];
			sy += y[i];
			sxx += x[i] * x[i];
			sxy += x[i] * y[i];
		}
		// d is n² times the variance of x, so it is 0 when there are no points or all the points
		// share one x.
		double d = n * sxx - sx * sx;
		// All points at one x give no slope: the line is their mean.
		b = (d == 0) ? 0.0 : (n * sxy - sx * sy) / d;
		// With no points, the line is y = 0.
		a = (n == 0) ? 0.0 : (sy - b * sx) / n;

		errors = new double[n];
		sae = 0;
		maxe = 0;
		for (int i = 0; i < n; i++) {
			errors[i] = y[i] - (a + b * x[i]);
			sae += Math.abs(errors[i]);
			maxe = Math.max(maxe, Math.abs(errors[i]));
		}
		// Sorted so that getProbabilityError can read a quantile by index. Signs are kept, so
		// index 0 holds the point furthest below the line.
		Arrays.sort(errors);
		initialized = true;
	}

	public double getSAE() {
		if (!initialized)
			throw new RuntimeException("Model not initialized yet.");
		return sae;
	}

	public double getMAXE() {
		if (!initialized)
			throw new RuntimeException("Model not initialized yet.");
		return maxe;
	}

	/**
	 * @param probability between 0 and 1
	 * @return the error that the training points' errors stay within with that probability, so
	 *         that a forecast raised by it is reached with that probability
	 */
	public double getProbabilityError(double probability) {
		if (!initialized)
			throw new RuntimeException("Model not initialized yet.");
		if (errors.length == 0)
			return 0.0;
		// With 10 errors, probability 0.9 gives index ceil(9) - 1 = 8, the ninth smallest. A
		// probability outside 0..1 is held to the first or last error.
		int index = (int) Math.ceil(probability * errors.length) - 1;
		return errors[Math.max(0, Math.min(errors.length - 1, index))];
	}

	/**
	 * Only the independent values of the input are used; each point of the result holds the
	 * fitted value at its x.
	 */
	public DataSet forecast(DataSet dataSet) {
		DataSet result = new DataSet();
		Iterator<DataPoint> it = dataSet.iterator();
		while (it.hasNext()) {
			double x = it.next().getIndependentValue();
			DataPoint dp = new DataPoint(a + b * x);
			dp.setIndependentValue(x);
			result.add(dp);
		}
		return result;
	}

	public String getForecastType() {
		return "Single variable regression";
	}

	public String toString() {
		String description = "Single variable regression model";
		if (!initialized)
			return description + " (uninitialized)";
		return description + " with an equation of: y = " + a + " + " + b + "*x";
	}
}
