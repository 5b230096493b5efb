/*
 * Loads metric 5555 for entity 2036 once, through the InstalledRoot extension, and checks its
 * enablement, identifiers, row filter and alert grading on rows built by row(). Each row puts the
 * URL in column 0, a user in column 1 and the graded value in column 2, padded to 16 columns.
 */
package com.sydalia.pulse.pushMetrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.exception.PssInternalException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Push metrics on the installed root: the settings of metric 5555 for entity 2036 (query
 * sts_metric_settings), a threshold of 2 and 5 on column 2, rows kept by the include list "url%".
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class MetricOnInstalledRootTest {

	private static Metric metric;

	@BeforeAll
	static void onTheFocalPoint() throws Exception {
		// Static and loaded once in @BeforeAll, so every test reads the same Metric.
		metric = Metric.getMetric("5555", "2036");
	}

	private static String[] row(String url, String value) {
		return new String[] {url, "user 1", value, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13"};
	}

	@Test
	void readsTheSettingsOfTheMetricForItsEntity() throws Exception {
		assertTrue(metric.isEnabled());
		// The identifiers are the first two columns, URL and user.
		assertEquals("url text 1|user 1", String.join("|", metric.getIdentifiersList(row("url text 1", "3.3"))));
	}

	@Test
	void loadsTheRowsPastTheWarningThatTheIncludeListKeeps() throws Exception {
		assertTrue(metric.isPassedRowToLoad(row("url text 1", "3.3")));
		// A value of 2 equals the warning threshold, and equal is not past it.
		assertFalse(metric.isPassedRowToLoad(row("url text 1", "2")), "the warning threshold is strict");
		assertFalse(metric.isPassedRowToLoad(row("other", "9.3")), "not in the include list");
		// A value that is not a number throws rather than being skipped.
		assertThrows(PssInternalException.class, () -> metric.isPassedRowToLoad(row("url text 1", "n/a")));
	}

	@Test
	void gradesTheAlertOfARow() throws Exception {
		// With thresholds of 2 and 5, 1.5 is below both and grades 0. 5 only passes the warning,
		// since equal to critical is not past it, so it grades 1. 5.1 passes critical and grades
		// 2.
		assertEquals(0, metric.getAlertFromRow(row("url", "1.5")));
		assertEquals(1, metric.getAlertFromRow(row("url", "5")));
		assertEquals(2, metric.getAlertFromRow(row("url", "5.1")));
	}
}
