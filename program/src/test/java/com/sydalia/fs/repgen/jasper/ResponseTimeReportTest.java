/*
 * Builds a ResponseTimeReport on parameters and rows set directly, with a one-entry dictionary. It
 * checks the chart data stored under overtimeDataMap, keyed by instance, where element 1 is the
 * list of step bars and element 2 a total. The last test checks JasperReport.SortComparator on its
 * own.
 */
package com.sydalia.fs.repgen.jasper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalia.fs.loc.DictionaryManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The response time report built from in-memory rows, and the row order the reports sort by. */
class ResponseTimeReportTest
{
	@TempDir
	static File dir;

	/**
	 * Steps run from min_x 0 to max_x 4 by the given step. Each row holds a type ("Total" or
	 * "Summary"), the instance, the step value, then four counts. The dictionary's RspStep entry
	 * fills $A{1} with the step.
	 */
	private static ResponseTimeReport report(String step, Object[]... rows) throws Exception
	{
		ResponseTimeReport report = new ResponseTimeReport("7_12");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("min_x", "0");
		params.put("max_x", "4");
		params.put("step", step);
		params.put("instanceTerm", "instance");
		params.put("instancePlural", "instances");
		report.setParameters(params);
		File dict = new File(dir, "reports-txtResource.xml");
		Files.write(dict.toPath(), "<resources><text key='RspStep'>Step $A{1}</text></resources>".getBytes("UTF-8"));
		report.repDict.setDict("en", dict.getPath(), false, new DictionaryManager());
		report.reportResults = new ArrayList<Object>(Arrays.asList(rows));
		return report;
	}

	@Test
	void stepsAreCumulatedAndGapsFilledUpToMax() throws Exception
	{
		ResponseTimeReport report = report("1",
				new Object[] { "Total", "srv1", new Double(10), null, null, null, null },
				new Object[] { "Summary", "srv1", new Double(1), new Double(1), new Double(2), new Double(0), new Double(0) },
				new Object[] { "Summary", "srv1", new Double(3), new Double(0), new Double(1), new Double(0), new Double(0) });
		report.buildDataSource();

		Object[] data = (Object[]) ((Map<?, ?>) report.repParameters.get("overtimeDataMap")).get("srv1");
		List<?> bars = (List<?>) data[1];
		// Step 2 has no row, so its bar repeats step 1's cumulated counts 1, 2, 0, 0. Step 4 adds
		// step 3's 0, 1 to give 1, 3. The total 4.0 is 1 + 3, the sum of the last bar's counts.
		assertEquals(4, bars.size()); // steps 1, 2 (skipped step), 3 and 4 (up to max)
		assertArrayEquals(new Object[] { "2", 1.0, 2.0, 0.0, 0.0 }, (Object[]) bars.get(1));
		assertArrayEquals(new Object[] { "4", 1.0, 3.0, 0.0, 0.0 }, (Object[]) bars.get(3));
		assertEquals(4.0, data[2]);
		assertEquals(1, report.mainDataSource.data.size());
		assertEquals("Step 1", ((Object[]) report.openPageDataSource.data.get(3))[0]);
	}

	@Test
	void eachInstanceFillsItsOwnChart() throws Exception
	{
		ResponseTimeReport report = report("1",
				new Object[] { "Total", "srv1", new Double(10), null, null, null, null },
				new Object[] { "Summary", "srv1", new Double(1), new Double(1), new Double(2), new Double(0), new Double(0) },
				new Object[] { "Total", "srv2", new Double(5), null, null, null, null },
				new Object[] { "Summary", "srv2", new Double(2), new Double(0), new Double(0), new Double(1), new Double(0) });
		report.buildDataSource();

		Map<?, ?> map = (Map<?, ?>) report.repParameters.get("overtimeDataMap");
		// The srv1 total is 1 + 2 = 3. The only summary row for srv2 is at step 2, whose bar holds
		// 0, 0, 1, 0 and a total of 1. A report with no rows must build without error.
		assertEquals(3.0, ((Object[]) map.get("srv1"))[2]);
		Object[] data = (Object[]) map.get("srv2");
		assertArrayEquals(new Object[] { "2", 0.0, 0.0, 1.0, 0.0 }, (Object[]) ((List<?>) data[1]).get(1));
		assertEquals(1.0, data[2]);
		report("1").buildDataSource(); // no rows
	}

	@Test
	void stepThatCannotAdvanceIsRefused() throws Exception
	{
		// A step of 0 would never advance from min_x to max_x.
		ResponseTimeReport report = report("0");
		assertThrows(IllegalArgumentException.class, () -> report.buildDataSource());
	}

	@Test
	void rowsSortByColumnsInTurnWithNullsFirst()
	{
		List<Object[]> rows = new ArrayList<Object[]>(Arrays.asList(
				new Object[] { "b", 1 }, new Object[] { "a", 2 }, new Object[] { null, 3 }, new Object[] { "a", 1 }));
		// Sorts on column 0, then column 1, with null first, so the two "a" rows keep 1 before 2.
		// With false, the test expects the largest column-1 value, 3, first.
		Collections.sort(rows, new JasperReport.SortComparator(new int[] { 0, 1 }));
		assertArrayEquals(new Object[] { null, "a", "a", "b" }, rows.stream().map(r -> r[0]).toArray());
		assertEquals(1, rows.get(1)[1]);
		Collections.sort(rows, new JasperReport.SortComparator(1, false));
		assertEquals(3, rows.get(0)[1]);
	}
}
