/*
 * Sets one Schedule three times through different setSchedule overloads and reads back the fields
 * each one keeps. Type 1 keeps only its minutes, type 3 keeps its hour, minute and weekday, and
 * the one-argument form changes only the repeat type.
 */
package com.sydalia.fs.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class ScheduleTest {

	/**
	 * The Calendar uses the default zone, matching how the start time is read back.
	 */
	private static Calendar at(Timestamp t) {
		Calendar c = Calendar.getInstance();
		c.setTime(t);
		return c;
	}

	@Test
	void anHourlyRunKeepsOnlyItsMinuteAndAWeeklyOneItsDay() {
		Schedule sch = new Schedule(2, new Timestamp(0));
		// Only "25" is kept as the minutes, while hour and min are read back as "0"; the end year
		// 2051 is kept from the dates.
		sch.setSchedule(1, "2021", "3", "1", "2051", "3", "1", "25", "0", 0L);
		assertEquals(1, sch.getRepeatType());
		assertEquals("25", sch.getMinutes());
		assertEquals("0", sch.getHour());
		assertEquals("0", sch.getMin());
		assertEquals(2051, at(sch.getRepeatEndTime()).get(Calendar.YEAR));

		// The start keeps March from the dates and takes 6:30 from the hour and minute strings;
		// the monthday reads "0".
		sch.setSchedule(3, "2021", "3", "1", "2051", "3", "1", "6", "30", "0", "4", 0L);
		assertEquals("6", sch.getHour());
		assertEquals("30", sch.getMin());
		assertEquals("4", sch.getWeekday());
		assertEquals("0", sch.getMonthday());
		Calendar start = at(sch.getRepeatStartTime());
		assertEquals(Calendar.MARCH, start.get(Calendar.MONTH));
		assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, start.get(Calendar.MINUTE));

		// The one-argument form is checked only for the repeat type it sets.
		sch.setSchedule(7);
		assertEquals(7, sch.getRepeatType());
	}
}
