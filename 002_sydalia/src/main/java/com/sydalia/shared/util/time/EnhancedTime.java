package com.sydalia.shared.util.time;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the enhanced time class of precise. it currently supports a few text language methods.
 */
public class EnhancedTime {
	/**
	 * Milliseconds from the epoch to the start of 2000 in GMT.
	 */
	public static final long YEAR_2000 = 946684800000l;
	public static final int SECOND = 1000;
	public static final int MINUTE = 60000;
	public static final int HOUR = 3600000;
	public static final long DAY = 86400000L;
	public static final long WEEK = 7 * DAY;
	/**
	 * A fixed 365 days, with no leap day.
	 */
	public static final long YEAR = 365 * DAY;

	private long m_time;

	/**
	 * This is the constructor of the enhanced time
	 * @param time    the time in milliseconds
	 */
	public EnhancedTime(long time) {
		m_time = time;
	}

	public EnhancedTime() {
		this(System.currentTimeMillis());
	}

	public String toString() {
		return PsDateFormat.formatGMT(m_time);
	}

	// sleeps for a set amount of time. this is just a shortcut for the
	// non-throwing Thread.Sleep method.
	public static void sleep(long time) {
		// Interruption and every other throwable are swallowed, so the sleep may end early with no
		// sign.
		try {
			Thread.sleep(time);
		} catch (Throwable e) {
		}
	}

	// sleeps until the given time, readjusting to the current time
	// returns immediately if the given time has already passed.
	public static void sleepUntil(boolean showWaitMessage, long time) {
		// Negative or zero means the time has passed, so it returns without sleeping or printing.
		long diff = time - System.currentTimeMillis();
		if (diff <= 0)
			return;
		if (showWaitMessage)
			System.out.println("sleeping for " + new EnhancedTime(diff).getDurationDescription(true));
		sleep(diff);
	}

	// converts the given time represented
	// by a GMT string
	// to a long in milliseconds.
	// throws if the given string cannot be parsed.
	public static long parseGmtTime(String text) throws PssInternalException {
		try {
			long rc = PsDateFormat.parseGMT(text).getTime();
			return rc;
		} catch (ParseException ex) {
			throw new InfraException(ex, "error formatting time field " + text);
		}
	}

	public String getTimeForFileName() {
		// Uses the default time zone, unlike toString, which formats in GMT.
		String rc = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date(m_time));
		return rc;
	}

	// returns the time string formatted for textual display
	public String getTimeForTextMessage() {
		return getTimeForTextMessage(false);
	}

	public String getTimeForTextMessage(boolean milliseconds) {
		return getTimeForTextMessage(milliseconds, false, false);
	}

	public String getTimeForTextMessage(boolean milliseconds, boolean onlyDate, boolean onlyTime) {
		String format;
		if (onlyDate) {
			format = "yyyy-MM-dd";
		} else if (onlyTime) {
			format = "HH:mm:ss";
		} else {
			format = "yyyy-MM-dd HH:mm:ss";
		}
		if (milliseconds)
			format += ".SSS";
		String rc = new SimpleDateFormat(format).format(new Date(m_time));
		return rc;
	}

	// returns a duration description in the format HH:MM:SS, optionally with milliseconds
	public String getDurationDescription(boolean millis) {
		// Hours are not wrapped at 24, e.g. 90061001 ms gives "25:01:01.001"; negative times give
		// negative fields.
		long t = m_time;
		long hour = t / HOUR;
		t -= hour * HOUR;
		long minute = t / MINUTE;
		t -= minute * MINUTE;
		long second = t / SECOND;
		t -= second * SECOND;
		long millisecond = t;

		String format = "%02d:%02d:%02d";
		if (millis)
			format += ".%03d";

		if (millis) {
			return String.format(format, new Object[]{hour, minute, second, millisecond});
		} else {

			return String.format(format, new Object[]{hour, minute, second});
		}
	}

	public long getPassedTime() {
		return System.currentTimeMillis() - m_time;
	}

	public String getWeekDayName() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(m_time);
		int weekday = calendar.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs 1 to 7, matching the weekday array whose index 0 is empty.
		return new DateFormatSymbols().getWeekdays()[weekday];
	}

	public long getTime() {
		return m_time;
	}

	// returns the time associated with a given time slice;
	// the slice size is provided in milliseconds
	public long getSliceTime(long sliceSize) {
		// Rounds down to a multiple of sliceSize, e.g. 125000 with 60000 gives 120000; a zero
		// slice size throws ArithmeticException.
		long rc = m_time / sliceSize * sliceSize;
		return rc;
	}
}
