package com.sydalia.shared.dbms.snapshots;

import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 *
 * This abstract class defines a template for all kinds of tablessnapshot.
 * This class implements Runnable so a table snapshot can be run on its own thread
 */
public abstract class SnapshotTable
        implements Runnable
 {
     /**
      * General Logger
      */
    protected  Logger logger = LogService.loadLogger(
            "com.sydalia.shared.dbms.snapshots", null, "IN",
            "INBA", null, null,
            false,null);

    protected Connection m_con = null;
    protected int alarmId = 0;
    protected JobHistory jh = null;
    protected int m_rowsInserted = 0;
    public boolean jobFailed = false;
    protected String insertText = null;
    protected DdmlFilesReader ddml = null;
    protected HashMap<String, String> errorInformationProps = new HashMap<String, String>();
    protected JobGroup m_jobGroup = null;

    /**
     * Table snapshot constructor
     * @param jobGroup - The groups of jobs that contains snapshot for given instances and users
     * @param con - fetched connection from connection pool
     * @throws com.sydalia.shared.util.exception.PssInternalException - internal error while getting metadata information
     */
    public SnapshotTable(Connection con, JobGroup jobGroup)
            throws PssInternalException {
        m_con = con;
        m_jobGroup = jobGroup;
        // The DDML reader for "pw" supplies table definitions, such as the loaded-table lookup
        // used after inserts.
        ddml = DdmlFilesReader.getInstance(
                       "pw");
    }

    public long getJobId() {
        // jh is set only by a subclass constructor, so calling this earlier throws
        // NullPointerException.
        return jh.getJobId();
    }

    public void logErrorProperties(Level level) {
        // The collected insert table and SQL text are logged as one string to give failure
        // context.
        logger.log(level,"2050000",null,new Object[] {errorInformationProps.toString()},(Throwable)null);
    }

    /**
     * This method manages the retrieval of data and inserting it into a given table
     * @throws java.sql.SQLException - parameters exception
     * @throws com.sydalia.shared.util.exception.PssInternalException - insert failed
     */

    protected abstract void executeSnapshot ()
            throws SQLException, PssInternalException;

    /**
     * Constructs the insert statement
     * @return the table snapshot select
     * @throws java.sql.SQLException - parameters exception
     * @throws com.sydalia.shared.util.exception.PssInternalException - definition not sufficient
     */
    protected abstract String getSelectStatement() throws SQLException,
            PssInternalException;

    /**
     * This function performs the snapshot for a table.
     * @throws java.sql.SQLException - aggregation failed
     * @throws com.sydalia.shared.util.exception.PssInternalException - aggregation failed
     */
    public abstract void performSnapshot() throws SQLException,
            PssInternalException;

    /**
     * Exceptions are logged and swallowed so that a failing table does not kill its thread.
     * Callers must check jobFailed or the job history to detect failure.
     */
    public void run() {
        try {
            performSnapshot();
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"2050054",null,null,ex);
        }
    }
}
