/*
 * Turns each javelin record into a text block, adding the product fields that PssLogRecord and
 * TimeCycleLogRecord carry when the record is one of them. format builds the block in one
 * StringBuffer. logThrown and log write exceptions by walking the cause chain. The protected
 * exception methods are the hooks a subclass can override, and LogFormatter reuses them for its
 * one-line layout.
 */
package com.sydalia.shared.util.logger;

import com.javelin.util.logging.Formatter;
import com.javelin.util.logging.LogRecord;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The product's record layout, as the log readers (I3LoggerParser, the IVP analyzers) read it: an
 * "ID" line of level and thread, the "Time" line, the "Msg" line, then the body (more data, the
 * thrown exception chain and the parameters), closed by a line of 40 '='. Subclasses change the
 * parts.
 */
public class PssFormatter extends Formatter {

	/**
	 * Put before every field, so each line of a block starts with it.
	 */
	public static final String DELIMETER = "\n";

	/**
	 * SimpleDateFormat is not thread-safe, so every use, here and in LogFormatter, locks on sf.
	 */
	protected final SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public String format(LogRecord record) {
		// The leading newline separates this block from the previous block's '=' line, which has
		// no newline after it.
		StringBuffer buf = new StringBuffer(DELIMETER);
		buf.append("ID        : ").append(record.getLevel()).append(" - ");
		if (record instanceof PssLogRecord && ((PssLogRecord)record).getThreadName() != null) {
			buf.append(((PssLogRecord)record).getThreadName());
		} else {
			buf.append(record.getThreadID());
		}
		buf.append(DELIMETER).append("Time      : ");
		synchronized (sf) {
			buf.append(sf.format(new Date(record.getMillis())));
		}
		buf.append(DELIMETER).append("Msg       : ").append(record.getMessage());
		// A call count of 2 marks the second sighting in the cycle. With a cycle of 86400000 ms
		// this gives 86400000/1000/3600 = 24 hours; the integer division prints 1 for 5400000 ms
		// and 0 for any cycle under an hour.
		if (record instanceof TimeCycleLogRecord && ((TimeCycleLogRecord)record).getCallTime() == 2) {
			buf.append(DELIMETER);
			buf.append("This message has appeared for the second time in ");
			buf.append(((TimeCycleLogRecord)record).getMsgCycle() / 1000 / 3600);
			buf.append(" hours. Further occurrences will be ignored.");
		}
		if (record instanceof PssLogRecord && ((PssLogRecord)record).getMore() != null) {
			buf.append(DELIMETER).append("More      : ").append(((PssLogRecord)record).getMore());
		}
		// The Throwable itself is preferred; the stored trace text is used only when there is
		// none.
		if (record.getThrown() != null || record.getThrownStackTrace() != null) {
			logThrown(buf, record);
		}
		if (record.getParameters() != null) {
			buf.append(DELIMETER).append("Params    : ");
			for (int index = 0; index < record.getParameters().length; index++) {
				buf.append(DELIMETER);
				// Throwable parameters get the same chain layout as the thrown exception.
				if (record.getParameters()[index] instanceof Throwable) {
					log(buf, (Throwable)record.getParameters()[index]);
				} else {
					buf.append(record.getParameters()[index]);
				}
			}
		}
		buf.append(DELIMETER);
		buf.append("========================================");
		return buf.toString();
	}

	protected void logThrown(StringBuffer buf, LogRecord record) {
		if (record.getThrown() != null) {
			log(buf, record.getThrown());
		} else {
			buf.append(DELIMETER).append(record.getThrownStackTrace());
		}
	}

	/**
	 * The message of each wrapping exception, then the whole trace of the innermost one.
	 */
	public void log(StringBuffer b, Throwable t) {
		// For A wrapping B wrapping C, this writes "Exception : A" and "Exception : B", then a
		// Frame with C's full trace; the cause != t check ends the walk at a throwable that is its
		// own cause.
		Throwable cause = t.getCause();
		if (cause != null && cause != t) {
			exceptionLogMessage(t, b);
			log(b, cause);
		} else {
			exceptionLog(t, b);
		}
	}

	/**
	 * The innermost exception's hook; by default it writes the full stack trace.
	 */
	protected void exceptionLog(Throwable th, StringBuffer buffer) {
		exceptionLogThrow(th, buffer);
	}

	protected void exceptionLogMessage(Throwable th, StringBuffer buffer) {
		buffer.append(DELIMETER);
		buffer.append("Exception : ");
		buffer.append(th.toString());
	}

	protected void exceptionLogThrow(Throwable th, StringBuffer buffer) {
		buffer.append(DELIMETER);
		buffer.append("Frame     : ");
		StringWriter sw = new StringWriter();
		th.printStackTrace(new PrintWriter(sw));
		buffer.append(sw.toString());
	}
}
