package com.sydalia.fs.repgen.jasper;

import com.sydalia.fs.repgen.RepGenException;
import com.sydalia.fs.repgen.RepGenFactory;
import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.repgen.RepGenSession;

/**
 * the jasper report generation factory implementation
 */
public class JasperFactory implements RepGenFactory {

    /**
     * the factory instance
     */
    private static JasperFactory theFactory = null;

    /**
     * registers the factory with the factory manager
     */
    static {
        // Loading this class creates the single instance and registers it under "jasper", so
        // loading the class is enough to make the factory available.
        getInstance();
        RepGenFactoryManager.getInstance().register("jasper", theFactory);
    }

    /**
     * get the instance of the jasper report generation factory
     *
     * @return the factory instance
     */
    public synchronized static JasperFactory getInstance() {
        if (theFactory == null) {
            theFactory = new JasperFactory();
        }
        return theFactory;
    }

    /**
     * constructor
     */
    private JasperFactory() {
    }

    /**
     * opens a report generation session
     *
     * @return the report generation session
     *
     * @throws RepGenException
     */
    public RepGenSession openSession() throws RepGenException {
        return new JasperGenSession();
    }

    /**
     * open a GUI report generation session
     *
     * @return the report generation session
     *
     * @throws RepGenException
     */
    public RepGenSession openGUISession() throws RepGenException {
        // The GUI session is the same kind of session as openSession returns.
        return new JasperGenSession();
    }

    /**
     * check if Jasper report generation is available
     * 
     * @return true if it is available
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * duplicate an existing report
     * 
     * @param orgReportName the original report name
     * @param newReportName the new report name
     * 
     * @throws RepGenException
     */
    public void duplicateReport(String orgReportName, String newReportName) throws RepGenException {
        // Names that start with a digit and contain an underscore are not copied; the call then
        // does nothing and reports no error. An empty name throws from charAt.
        if (!(Character.isDigit(orgReportName.charAt(0)) && (orgReportName.indexOf('_') != -1))) {
            JasperReport.saveAs(orgReportName, newReportName);
        }
    }

    /**
     * deletes a report
     * 
     * @param reportName the report name
     */
    public void deleteReport(String reportName) throws RepGenException {
        JasperReport.delete(reportName);
    }
}
