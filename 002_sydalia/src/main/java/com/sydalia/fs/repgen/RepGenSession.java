package com.sydalia.fs.repgen;

/**
 * A session of a report generator, in which reports are opened.
 */
public interface RepGenSession
{
	/**
	 * Opens a report of this session by its name; close ends the session.
	 */
	RepGenReport openReport(String reportName) throws RepGenException;

	void close() throws RepGenException;

	/**
	 * @return how many times a failed save is tried again
	 */
	int getSaveRetryCount();
}
