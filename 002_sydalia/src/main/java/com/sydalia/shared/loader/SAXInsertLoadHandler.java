/*
 * Inserts rows parsed by a SAX handler into a database table, one statement execution per row.
 * When the column list ends, a parameterized INSERT is prepared. Each finished row binds its
 * values in column order, executes the statement and commits through performCommit, which also
 * adds to the job history's processed-row count. Depending on the duplicate and foreign-key flags,
 * certain SQL errors are swallowed, using the error code holder to classify the error code.
 */
package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.pw.ErrorCodesHolder;
import com.sydalia.shared.util.exception.PssInternalException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>SAXInsertLoadHandler extends SAXLoadHandler
 * <p>
 * <p>This SAX handler insert rows to database
 * <p>The behavior of this handler is by running every insert
 * that receives from the SAX handler
 */

class SAXInsertLoadHandler extends SAXLoadHandler {
    //=================================================================
    // DATA MEMBERS
    //=================================================================
    protected PreparedStatement pstmt = null;
    /**
     * Rows inserted since the last commit; performCommit adds it to the job history and resets it
     * to zero.
     */
    protected int rowsCounter = 0;
    /**
     * Starts at 1 and goes up by one on every commit.
     */
    protected int loops = 1;
    protected ErrorCodesHolder ec = null;


    //=================================================================
    // CONSTRUCTOR
    //=================================================================
    public SAXInsertLoadHandler(Connection conn, int commitInterval, Table table, boolean ignoreDups, boolean ignoreForeign,
                                JobHistory jh, String poolName) throws ConnectionPoolException {
        super(conn, commitInterval, table, ignoreDups, ignoreForeign, jh, poolName);
        m_poolName = poolName;
        try {
            // If this lookup fails, ec stays null, and handleEndOfRow then rethrows every insert
            // error because the null check counts as an unrecognized code.
            ec = ErrorCodesHolder.getInstance();
        }
        catch (Exception cpe) {
        }
    }

    /**
     * Must run before any row arrives, because handleEndOfRow binds to the pstmt prepared here.
     */
    public void handleEndOfColumns() throws SQLException, PssInternalException {
        buildSQLText();
        isColumnListFull = true;
    }

    public void handleEndOfRow() throws SQLException, PssInternalException {
        int counter = 0;
        int listSize = valuesList.size();
        while (counter < listSize) {
            try {
                // JDBC parameters are 1-based, so the value at list index 2 binds to parameter 3.
                DBUtilities.addVarToStatement(dbmsType,
                        pstmt,
                        counter + 1,
                        valuesList.get(counter),
                        typesList.get(counter));
            }
            catch (NumberFormatException nfe) {
                // A value that cannot be converted to its column type is reported with the value,
                // type, column and table name.
                throw new PssInternalException(
                        log.getMSGTranslation("2050081",
                                null,
                                new Object[]{valuesList.get(counter),
                                        typesList.get(counter),
                                        columnsList.get(counter),
                                        m_table.getName()}));
            }
            counter++;
        }
        if (m_ignoreDups) {
            addDuplicateColumns(pstmt);
        }
        try {
            //INSERT INTO Table (Columns) VALUES (Values)
            pstmt.executeUpdate();
        }
        catch (java.sql.SQLException sqlE) {

            // With ignoreDups set, only a unique-index violation is skipped; the failed row then
            // still counts in rowsCounter and triggers a commit.
            if (m_ignoreDups) {
                if (null == ec || !ec.isUniqueIndexSqlCode(dbmsType, m_poolName, sqlE.getErrorCode())) {
                    renullValuesList();
                    throw sqlE;
                }
            }
            else {
                // Without ignoreDups, an error is swallowed only when ignoreForeign is set and the
                // code is a foreign-key violation.
                if (!m_ignoreForeign) {
                    renullValuesList();
                    throw sqlE;
                }
                if(null == ec || !ec.isForeignKeySqlCode(dbmsType, m_poolName, sqlE.getErrorCode())) {
                    renullValuesList();
                    throw sqlE;
                }
            }
        }
        rowsCounter++;
        doExecute();
        renullValuesList();
    }

    //This functions call the function that build the proper SQL text
    protected void buildSQLText() throws SQLException, PssInternalException {
        buildNoDuplicateSQLText();
    }

    //This function build a plain INSERT ... VALUES SQL text
    protected void buildNoDuplicateSQLText() throws SQLException {
        // For columns A and B in table T this builds "INSERT INTO T(A, B) VALUES (?, ?)".
        String sqlText = "INSERT INTO " + tableName + "(";
        String vars = "";
        String seperator = "";
        int colSize = columnsList.size();
        for (int counter = 0; counter < colSize; counter++) {
            if (counter > 0)
                seperator = ", ";
            sqlText = sqlText + seperator + columnsList.get(counter);
            vars = vars + seperator + "?";

        }
        sqlText = sqlText + ") VALUES (" + vars + ")";
        log.fine("the sql text to perform : " + sqlText);
        pstmt = m_conn.prepareStatement(sqlText);
    }

    //Every inserted row is committed at once
    protected void doExecute() throws SQLException, PssInternalException {

        performCommit();
    }

    //Finish the load operation
    //Copy the data to destination table
    //Commit the data and close the handle operation
    public void forceExecute() throws SQLException, PssInternalException {
        //A commit interval of -1 means no commit is performed at all
        if (m_commitInterval == -1) {
            // Returning here skips both the commit and closeHandler, so the statement stays open.
            return;
        }
        else if (rowsCounter > 0) {
            // Here doExecute commits after every row and resets rowsCounter, so this branch runs
            // only when rows were inserted without that commit.
            performCommit();
            closeHandler();
        }
    }

    //Copy the data to destination table
    //Commit the data
    protected void performCommit() throws SQLException, PssInternalException {
        // The count is added to the job history before the commit, and rowsCounter is reset so the
        // next commit does not count the same rows again.
        copyValuesFromTemporaryTable();
        m_jh.setRowsProcessed(m_jh.getRowsProcessed() + rowsCounter);
        loops++;
        rowsCounter = 0;
        m_conn.commit();
    }

    //Close the preparedStatement
    public synchronized void closeHandler() throws SQLException {
        // The null check plus the reset make a second call do nothing.
        if (null != pstmt) {
            pstmt.close();
            pstmt = null;
        }
    }

    protected LoadedInstanceInformation[] getLoadedInstances() {
        // An insert load reports no loaded instances.
        return new LoadedInstanceInformation[0];
    }
}
