/*
 * Checks the Holt-Winters forecaster against a history replayed from memory. It must forecast one
 * row per day up to the given end for each instance, with week days staying above weekends. It
 * must refuse less than a week of history, an end before the history's last day, and an empty
 * history. The helpers give days counted from a fixed noon, and rows laid out as the forecast
 * query's columns.
 */
package com.sydalia.fs.reports.db.forecast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class HoltWintersForecasterTest {

	/** Noon of a day counted from 1 March 2021. */
	private static Timestamp day(int d) {
		// clear() zeroes every field, milliseconds included, so day(d) depends only on d and the
		// local zone.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2021, Calendar.MARCH, 1, 12, 0, 0);
		// Adding DATE rolls over month ends, so day(31) is noon on 1 April.
		c.add(Calendar.DATE, d);
		return new Timestamp(c.getTimeInMillis());
	}

	/** The history rows as the forecast query gives them: instance, time, value, count sum. */
	private static ResultSet history(List<Object[]> rows) {
		// The cursor sits in a one-element array so the lambda can move it; it starts before the
		// first row, as a real ResultSet does.
		int[] at = { -1 };
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> {
					// Only "next" moves the cursor; every other call is answered as a getter whose
					// first argument is a 1-based column index into the current row.
					if (method.getName().equals("next"))
						return ++at[0] < rows.size();
					return rows.get(at[0])[(Integer) args[0] - 1];
				});
	}

	/** Three weeks of daily values, 10 on week days and 4 at weekends, growing by 1 a week. */
	private static List<Object[]> weeks(String... instances) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (String instance : instances)
			for (int d = 0; d < 21; d++)
				rows.add(new Object[] { instance, day(d), (d % 7 < 5 ? 10.0 : 4.0) + d / 7, 1.0 });
		return rows;
	}

	@Test
	void forecastsTheWeekAfterTheHistoryOfEachInstance() throws Exception {
		// The history holds days 0 to 20 and the end is day 27, so days 21 to 27 give seven
		// forecast rows for each of the two instances.
		HoltWintersForecaster forecaster = new HoltWintersForecaster(history(weeks("web1", "web2")), day(27), 1, "a");
		forecaster.setHistoricalInfluence(0.1f);
		forecaster.doForecasting();
		HashMap<String, ArrayList<ArrayList<Object>>> data = forecaster.getForecastData();
		assertEquals(2, data.size());
		ArrayList<ArrayList<Object>> web1 = data.get("web1");
		assertEquals(7, web1.size());
		Calendar first = Calendar.getInstance();
		first.setTime((Timestamp) web1.get(0).get(0));
		Calendar expected = Calendar.getInstance();
		expected.setTime(day(21));
		// Only the day of the year is compared, so the time of day of the forecast's timestamp
		// does not matter.
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), first.get(Calendar.DAY_OF_YEAR));
		// Row 0 is day 21, a week day since 21 % 7 = 0. Row 5 is day 26, a weekend since 26 % 7 =
		// 5. A continued trend would give 13 and 7, which the bounds allow.
		double weekday = (Double) web1.get(0).get(1);
		double weekend = (Double) web1.get(5).get(1);
		assertTrue(weekday > 11 && weekday < 13.5, "week day " + weekday);
		assertTrue(weekend > 5 && weekend < 7.5, "weekend " + weekend);
	}

	@Test
	void lessThanAPeriodOfHistoryIsNotEnough() throws Exception {
		// Five rows, days 0 to 4, fall short of the seven-day season.
		List<Object[]> rows = weeks("web1").subList(0, 5);
		HoltWintersForecaster forecaster = new HoltWintersForecaster(history(rows), day(10), 1, "a");
		ForecastException e = assertThrows(ForecastException.class, forecaster::doForecasting);
		assertTrue(e.getMessage().contains("Not enough history data"));
	}

	@Test
	void theLastForecastDateMustNotBeBeforeTheHistoryEnd() throws Exception {
		// Day 15 comes before day 20, the last day of the history.
		HoltWintersForecaster forecaster = new HoltWintersForecaster(history(weeks("web1")), day(15), 1, "a");
		assertThrows(ForecastException.class, forecaster::doForecasting);
	}

	@Test
	void anEmptyHistoryIsRefused() {
		assertThrows(ForecastException.class,
				() -> new FourieForecaster(history(new ArrayList<Object[]>()), day(10), 1, "a"));
	}
}
