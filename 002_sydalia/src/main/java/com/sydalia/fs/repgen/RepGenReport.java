package com.sydalia.fs.repgen;

import java.util.Map;

/**
 * A report that a generator session opened: it runs on the values of its parameters and is saved
 * under a name.
 */
public interface RepGenReport
{
	String getName() throws RepGenException;

	String getReportType() throws RepGenException;

	/**
	 * @param aggr the aggregation of each counter of the report
	 */
	void setCntAggr(char[] aggr);

	/**
	 * Runs the report on these parameter values, each looked up by its name.
	 */
	void run(Map<String, Object> parameters) throws RepGenException;

	void save(String name) throws RepGenException;

	/**
	 * Keeps the report under newName as well as its own name.
	 */
	void saveAs(String newName) throws RepGenException;
}
