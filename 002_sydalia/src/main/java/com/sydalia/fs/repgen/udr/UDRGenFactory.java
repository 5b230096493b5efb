/*
 * Provides one shared factory that opens UDRGenSession objects and passes report copy and delete
 * requests to static UDRReport methods; loading the class creates the instance and registers it
 * with RepGenFactoryManager under the key "excel".
 */
package com.sydalia.fs.repgen.udr;

import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenFactory;
import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.repgen.RepGenSession;

/**
 * Singleton repository for UDRGen objects
 */
public class UDRGenFactory implements RepGenFactory {

	private static UDRGenFactory theFactory = null;

	static {
		// Must come before register, because theFactory stays null until getInstance assigns it.
		getInstance();
		RepGenFactoryManager.getInstance().register("excel",theFactory);
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized UDRGenFactory getInstance() {
		if (theFactory == null)
			theFactory = new UDRGenFactory();
		return theFactory;
	}

	private UDRGenFactory() {
	}

	public RepGenSession openSession() throws RepGenException {
		return new UDRGenSession();
	}

	public RepGenSession openGUISession() throws RepGenException {
		return new UDRGenSession();
	}

	public boolean isAvailable() {
		return true;
	}

	public void duplicateReport(String orgReportName, String newReportName)
			throws RepGenException {
		UDRReport.saveAs(orgReportName, newReportName);
	}

	public void deleteReport(String reportName) throws RepGenException {
		UDRReport.delete(reportName);
	}

}
