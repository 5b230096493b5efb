/*
 * Runs the statistics table main, which prints quarter-hour limits one per line. It checks that
 * the first limit lies within the next fifteen minutes, that each following limit is exactly
 * fifteen minutes later, and that the last one ends at 03:00:00.0.
 */
package com.sydalia.shared.ddml.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class StsTableTest {

	@Test
	void mainPrintsQuarterHourLimitsFromTheNextSlice() {
		long now = System.currentTimeMillis();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			StsTable.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] limits = buffer.toString().trim().split("\n");
		long first = Timestamp.valueOf(limits[0].trim()).getTime();
		// The extra second allows for the time between reading now and the main reading its own
		// clock.
		assertTrue(first > now && first <= now + 15 * 60000L + 1000, limits[0]);
		for (int i = 1; i < limits.length; i++) {
			assertEquals(15 * 60000L, Timestamp.valueOf(limits[i].trim()).getTime() - Timestamp.valueOf(limits[i - 1].trim()).getTime(), limits[i]);
		}
		assertTrue(limits[limits.length - 1].trim().endsWith("03:00:00.0"), limits[limits.length - 1]);
	}
}
