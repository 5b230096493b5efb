/*
 * Parses a chart definition string, then feeds two rows through ProfileReport.fillChartData. Each
 * call appends one point for the current row: the timestamp followed by each left field's computed
 * value.
 */
package com.sydalia.fs.repgen.jasper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.fs.loc.MultiLevelDictionary;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The profile report's chart points, computed from a chart definition's fields. */
class ProfileChartDataTest
{
	@Test
	void fieldsDivideAndMultiplyAndSkipDivisionByZero()
	{
		// The expected type and left legend come from the "B" field and from the "=Avg" and
		// "=Baseline" names after each expression.
		ArrayList<ChartDefinition> charts = ChartDefinition.getCharts(
				"4:B:Average:ms:TOT/CNT*1000=Avg,BASE=Baseline::255,65280", new MultiLevelDictionary(), new HashMap<String, Object>());
		ChartDefinition chart = charts.get(0);
		assertEquals('B', chart.getType());
		assertArrayEquals(new String[] { "Avg", "Baseline" }, chart.getLeftLegend());

		Timestamp t = new Timestamp(0);
		ReportDataSource rows = new ReportDataSource(Arrays.asList(
				new Object[] { t, 6.0, 3.0, 1.5 }, new Object[] { t, 6.0, 0.0, 1.5 }),
				new String[] { "timestamp", "TOT", "CNT", "BASE" });
		ArrayList<Object[]> points = new ArrayList<Object[]>();
		ProfileReport report = new ProfileReport("3_9");
		while (rows.next())
			report.fillChartData(points, chart.getLeftFields(), rows, true);

		// First row: 6 / 3 * 1000 = 2000. The second row has CNT 0, so the division is skipped and
		// 6 * 1000 = 6000 is expected. BASE passes through as 1.5 in both.
		assertArrayEquals(new Object[] { t, 2000.0, 1.5 }, points.get(0));
		assertArrayEquals(new Object[] { t, 6000.0, 1.5 }, points.get(1));
	}
}
