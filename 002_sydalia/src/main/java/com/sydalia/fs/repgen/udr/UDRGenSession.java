/*
 * Opens each report by name as a new UDRReport; close does nothing, and the save retry count is
 * fixed at one.
 */
package com.sydalia.fs.repgen.udr;

import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenReport;
import com.sydalia.fs.repgen.RepGenSession;

public class UDRGenSession implements RepGenSession{

	public UDRGenSession() {
	}

	public RepGenReport openReport(String reportName) throws RepGenException {
		UDRReport report = new UDRReport(reportName);
		return report;
	}

	public void close() throws RepGenException {
	}

	public int getSaveRetryCount() {
		return 1;
	}

}
