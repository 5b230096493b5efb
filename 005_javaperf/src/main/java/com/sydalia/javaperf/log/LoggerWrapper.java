/*
 * Routes begin and end events for an invocation up a chain of wrappers: each wrapper hands its
 * arguments unchanged to its parent, and only the root, built with no parent, calls
 * Logger.sendLogMessage0, passing null for the argument string.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.sql.SQLInfos;

abstract public class LoggerWrapper {

	private final LoggerWrapper parent;

	protected LoggerWrapper() {
		parent = null;
	}

	protected LoggerWrapper(LoggerWrapper parent) {
		this.parent = parent;
	}

	public void begin(int messageType, long eventTimestamp, String invocationType, String invocationName,
			String smartLinkColor, Object capturedArguments, SQLInfos sqlData) {
		// At the root, begin sends the event with flag 0, and end below sends the same call with
		// flag 1.
		if (parent != null)
			parent.begin(messageType, eventTimestamp, invocationType, invocationName, smartLinkColor, capturedArguments,
					sqlData);
		else
			Logger.sendLogMessage0(messageType, invocationType, capturedArguments, null, invocationName, smartLinkColor,
					0, sqlData, eventTimestamp);

	}

	public void end(int messageType, long eventTimestamp, String invocationType, String invocationName,
			String smartLinkColor, Object capturedArguments, SQLInfos sqlData) {
		if (parent != null)
			parent.end(messageType, eventTimestamp, invocationType, invocationName, smartLinkColor, capturedArguments,
					sqlData);
		else
			Logger.sendLogMessage0(messageType, invocationType, capturedArguments, null, invocationName, smartLinkColor,
					1, sqlData, eventTimestamp);

	}

	public void configurationChanged() {
		/* Do nothing */}

}
