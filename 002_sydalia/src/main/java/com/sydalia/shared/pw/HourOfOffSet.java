package com.sydalia.shared.pw;

import java.util.Date;
import java.util.TimeZone;

/**
 * The offset of the warehouse's local time from GMT, in hours; a fraction holds a half or
 * quarter hour, such as 5.5. The warehouse keeps the time zone of this machine.
 */
public class HourOfOffSet {

	public static TimeZone getTimezone() {
		return TimeZone.getDefault();
	}

	/**
	 * @return the offset at the date, daylight saving included
	 */
	public static float getOffset(Date date) {
		// The zone offset is in milliseconds, 3600000 to the hour. Float division keeps the
		// fraction: 19800000 gives 5.5.
		return getTimezone().getOffset(date.getTime()) / 3600000f;
	}

	/**
	 * @return the offset now
	 */
	public static float getHourOfOffSet() {
		return getOffset(new Date());
	}
}
