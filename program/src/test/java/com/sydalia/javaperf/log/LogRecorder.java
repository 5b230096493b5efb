package com.sydalia.javaperf.log;

import com.sydalia.javaperf.sql.SQLInfos;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the place of the logger wrapper of one message type and records what the agent logs for
 * it, as "begin|end TYPE CLASS.METHOD ARGUMENTS", until closed.
 */
public class LogRecorder extends LoggerWrapper implements AutoCloseable {

	public final List<String> events = new ArrayList<String>();
	private final int messageType;
	private final LoggerWrapper replaced;

	public LogRecorder(int messageType) {
		this.messageType = messageType;
		// The wrapper in place is kept and put back by close, so use this in try-with-resources.
		replaced = Logger.getLoggerWrapper(messageType);
		Logger.setLoggerWrapper(messageType, this);
	}

	public void begin(int type, long timestamp, String invocationType, String className, String methodName,
			Object arguments, SQLInfos sqlData) {
		// The arguments are joined as text, so null arguments are recorded as "null".
		events.add("begin " + invocationType + " " + className + "." + methodName + " " + arguments);
	}

	public void end(int type, long timestamp, String invocationType, String className, String methodName,
			Object arguments, SQLInfos sqlData) {
		events.add("end " + invocationType + " " + className + "." + methodName + " " + arguments);
	}

	public void close() {
		Logger.setLoggerWrapper(messageType, replaced);
	}
}
