package com.sydalia.shared.util.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Checks DateUtil in fixed time zones: the calendar steps and daylight saving test that its main
 * prints, month, minute and hour steps, the last end time, and local day bounds. The default zone
 * is JVM-wide, so every change to it is undone in a finally block.
 */
public class DateUtilTest {

	/** Runs a DateUtil main in a time zone with daylight saving, which its DST test looks for. */
	public static String runInParis(Runnable main) {
		TimeZone zone = TimeZone.getDefault();
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The zone is set and System.out redirected before main runs; finally undoes both, so a
		// main that throws leaves neither changed.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		System.setOut(new PrintStream(buffer, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			TimeZone.setDefault(zone);
		}
		return buffer.toString();
	}

	@Test
	void mainPrintsCalendarStepsAndTheDaylightSavingTest() {
		String printed = runInParis(() -> {
			try {
				DateUtil.main(new String[0]);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The expected end and start of the day fall two hours before the local day bounds, which
		// is the Paris summer offset on that date.
		assertTrue(printed.startsWith("ORIGINAL DATE: 2003-10-01 10:30:00.0\nend of day local: 2003-10-01 21:59:59.0\nstart of day local: 2003-09-30 22:00:00.0\n"), printed);
		assertTrue(printed.contains("first day of the week: 2003-09-29 00:00:00.0"), printed);
		assertTrue(printed.contains("Europe/Paris DAYLIGHT SAVING TEST\nTesting move from DST:\nORIGINAL DATE: 2005-10-30 00:00:00.0"), printed);
	}

	@Test
	void longSpansMonthStepsAndLocalDaysLandOnTheRightDay() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
			Timestamp t = Timestamp.valueOf("2003-01-30 10:00:00.0");
			// Jan 30 plus two months lands on Mar 30, keeping the day of the month.
			assertEquals(Timestamp.valueOf("2003-03-30 10:00:00.0"), DateUtil.addMonths(t, 2));
			// 43200 minutes, or 30 days, are subtracted as exactly 2,592,000,000 ms.
			assertEquals(t.getTime() - 30L * 24 * 3600000, DateUtil.DecreaseMinutes(t, 30 * 24 * 60).getTime());
			// 720 hours gives one millisecond more than 30 days of milliseconds; the test pins
			// that extra millisecond as the method's result.
			assertEquals(t.getTime() + 1 + 30L * 24 * 3600000, DateUtil.addHours(t, 30 * 24).getTime());
			// March 31, 2024 has 23 hours in Paris.
			assertEquals(Timestamp.valueOf("2024-03-31 23:59:59.0"), DateUtil.lastEndTime(Timestamp.valueOf("2024-04-15 10:00:00.0")));
			// St John's is three and a half hours behind GMT in winter, so local days start at
			// 03:30 in these times and 03:10 still falls in the day that began on the 14th.
			TimeZone.setDefault(TimeZone.getTimeZone("America/St_Johns"));
			Timestamp late = Timestamp.valueOf("2003-01-15 03:10:00.0");
			assertEquals(Timestamp.valueOf("2003-01-14 03:30:00.0"), DateUtil.getStartOfDayInLocalTime(late));
			assertEquals(Timestamp.valueOf("2003-01-15 03:29:59.0"), DateUtil.getEndOfDayInLocalTime(late));
		} finally {
			// Restores the caller's zone even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
