package com.sydalia.shared.util.logger;

import com.javelin.util.logging.LogRecord;

import java.util.Date;

/**
 * One line a record: time, level, logger and message, with the exception chain after it.
 */
public class LogFormatter extends PssFormatter {

	public String format(LogRecord record) {
		StringBuffer buf = new StringBuffer();
		// SimpleDateFormat is not thread-safe, and one formatter may serve several threads, so sf
		// is locked while it formats.
		synchronized (sf) {
			buf.append(sf.format(new Date(record.getMillis())));
		}
		buf.append(' ').append(record.getLevel()).append(" [").append(record.getLoggerName()).append("] ");
		buf.append(record.getMessage());
		if (record.getThrown() != null || record.getThrownStackTrace() != null) {
			logThrown(buf, record);
		}
		// Each record is a single line ending in one newline, with neither the leading newline nor
		// the closing '=' line of PssFormatter.
		return buf.append(DELIMETER).toString();
	}
}
