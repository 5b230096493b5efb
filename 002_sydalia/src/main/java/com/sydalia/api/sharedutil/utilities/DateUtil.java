package com.sydalia.api.sharedutil.utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats times of the data loader.
 */
public class DateUtil
{
	/**
	 * @return time (milliseconds since 1970) as "yyyy-MM-dd HH:mm:ss.SSS" in the time zone zone
	 */
	public static String formatWithMilli(long time, TimeZone zone)
	{
		// A new format is made per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		format.setTimeZone(zone);
		return format.format(new Date(time));
	}
}
