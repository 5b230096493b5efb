package com.sydalia.shared.util.time;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The product's time text: "yyyy-MM-dd HH:mm:ss.SSS", in the local time zone or in GMT.
 * The database binds it without milliseconds ('YYYY-MM-DD HH24:MI:SS').
 * Parsing takes the text with or without milliseconds, seconds or time.
 */
public class PsDateFormat {

	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String FORMAT_NO_MILLISECONDS = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Longest pattern first. For example, "1970-01-01 10:30" fails the first two patterns and is
	 * read by the third.
	 */
	private static final String[] PARSE_FORMATS = {FORMAT, FORMAT_NO_MILLISECONDS, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	// SimpleDateFormat is not thread safe, so each call builds its own.
	private static SimpleDateFormat create(String pattern, boolean gmt) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		// Parsing is not lenient, so out-of-range fields such as month 13 are rejected and not
		// rolled over.
		format.setLenient(false);
		if (gmt) {
			format.setTimeZone(GMT);
		}
		return format;
	}

	public static String format(long time) {
		return create(FORMAT, false).format(new Date(time));
	}

	public static String format(Date date) {
		return create(FORMAT, false).format(date);
	}

	public static String formatGMT(long time) {
		return create(FORMAT, true).format(new Date(time));
	}

	public static String formatGMT(Date date) {
		return create(FORMAT, true).format(date);
	}

	public static String formatGMTNoMilliseconds(long time) {
		return create(FORMAT_NO_MILLISECONDS, true).format(new Date(time));
	}

	/**
	 * A timestamp whose local time reads as the GMT time of the given instant.
	 */
	public static Timestamp getTimestampGMT(long time) {
		try {
			// The GMT text is read back as local time. For example, with time 0 in a zone at
			// GMT+2, "1970-01-01 00:00:00.000" gives a Timestamp of -7200000 ms.
			return parse(formatGMT(time));
		} catch (ParseException e) {
			// formatGMT always gives the parsed format.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Reads the text as local time.
	 */
	public static Timestamp parse(String text) throws ParseException {
		return parse(text, false);
	}

	/**
	 * Reads the text as GMT.
	 */
	public static Timestamp parseGMT(String text) throws ParseException {
		return parse(text, true);
	}

	private static Timestamp parse(String text, boolean gmt) throws ParseException {
		if (text == null) {
			throw new ParseException("no date text", 0);
		}
		// Surrounding spaces are dropped before the whole-text check.
		String trimmed = text.trim();
		for (int i = 0; i < PARSE_FORMATS.length; i++) {
			// A pattern is taken only when it reads the whole text.
			ParsePosition position = new ParsePosition(0);
			// Without the index check, "yyyy-MM-dd" would take any text that starts with a date
			// and drop the rest.
			Date date = create(PARSE_FORMATS[i], gmt).parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				return new Timestamp(date.getTime());
			}
		}
		throw new ParseException("unparseable date: " + text, 0);
	}
}
