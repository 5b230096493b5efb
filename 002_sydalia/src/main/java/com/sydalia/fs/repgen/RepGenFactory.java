package com.sydalia.fs.repgen;

/**
 * A report generator: the Jasper one for the predefined reports, the "excel" one for the
 * user-defined reports. It registers itself with the RepGenFactoryManager under its name.
 */
public interface RepGenFactory
{
	RepGenSession openSession() throws RepGenException;

	RepGenSession openGUISession() throws RepGenException;

	/**
	 * getFactoryByName returns a generator without checking this.
	 */
	boolean isAvailable();

	void duplicateReport(String orgReportName, String newReportName) throws RepGenException;

	void deleteReport(String reportName) throws RepGenException;
}
