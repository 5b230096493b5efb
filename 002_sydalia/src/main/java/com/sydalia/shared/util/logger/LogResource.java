package com.sydalia.shared.util.logger;

/**
 * A log message given by its resource id, read from the logger's dictionary when it has one.
 */
public interface LogResource {

	/**
	 * ResourceIDFilter and TimeCycleLogRecord read "-1" as "no resource", so a real id must not be
	 * "-1".
	 */
	String getID();

	/**
	 * PssLogRecord calls this only when its message is first read, not when the record is made.
	 */
	String getMessage();
}
