/*
 * Checks the dotted version class: its main, level-by-level comparison, range and inclusion tests,
 * and the refusal of a non-numeric part. It also runs the database date utility main in the Paris
 * time zone and looks for its daylight saving output.
 */
package com.sydalia.shared.dbms.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.sydalia.shared.util.time.DateUtilTest;

class MultiLevelVersionTest {

	@Test
	void mainFindsTheShortVersionInTheLongOne() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so later tests print
		// normally.
		System.setOut(new PrintStream(buffer, true));
		try {
			MultiLevelVersion.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(buffer.toString().trim().equals("true"), buffer.toString());
	}

	@Test
	void versionsCompareLevelByLevel() throws Exception {
		// Levels compare as numbers, so 10.5 ranks above 9.1 although it sorts lower as text.
		assertTrue(new MultiLevelVersion("10.5").compareTo(new MultiLevelVersion("9.1")) > 0);
		assertTrue(new MultiLevelVersion("9.5").isBetween(new MultiLevelVersion("9.1"), new MultiLevelVersion("10.1")));
		// Versions that differ in their last level do not include each other.
		assertFalse(new MultiLevelVersion("8.00.193").includes(new MultiLevelVersion("8.00.192")));
		assertThrows(InvalidVersionException.class, () -> new MultiLevelVersion("9.x"));
	}

	@Test
	void dbmsDateUtilMainRunsItsDaylightSavingTest() {
		// runInParis returns what the action prints. Checked exceptions from main are wrapped as
		// unchecked so they can leave the lambda.
		String printed = DateUtilTest.runInParis(() -> {
			try {
				DateUtil.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(printed.contains("minus 15 minutes: 2003-10-04 21:45:00.0"), printed);
		assertTrue(printed.contains("Europe/Paris DAYLIGHT SAVING TEST"), printed);
	}
}
