/*
 * Fits four points and forecasts at x = 4, where the fitted line gives 2.0. A probability of 1.0
 * adds 1.2, the largest miss, giving 3.2. A probability of 0.5 gives 1.6, 0.4 under the line.
 */
package com.sydalia.fs.reports.db.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProbabilityRegressionTest {

	/**
	 * Each point's independent value is its index in the array, 0 to n-1.
	 */
	private static DataSet points(double... ys) {
		DataSet set = new DataSet();
		for (int x = 0; x < ys.length; x++) {
			DataPoint dp = new DataPoint(ys[x]);
			dp.setIndependentValue(x);
			set.add(dp);
		}
		return set;
	}

	private static double forecastAt4(double probability) {
		// y = 0.4 + 0.4x fits these points, missing them by -0.4, 1.2, -1.2 and 0.4
		ProbabilityRegression model = new ProbabilityRegression(probability);
		model.init(points(0, 2, 0, 2));
		DataSet at4 = new DataSet();
		DataPoint dp = new DataPoint(0);
		dp.setIndependentValue(4);
		at4.add(dp);
		return model.forecast(at4).get(0).getDependentValue();
	}

	@Test
	void theForecastIsRaisedByTheErrorOfTheProbability() {
		assertEquals(3.2, forecastAt4(1.0), 1e-9);
		assertEquals(1.6, forecastAt4(0.5), 1e-9);
	}

}
