package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>SAXBatchLoadHandler extends SAXLoadHandler
 * <p>
 * <p>Insert rows to database
 * <p>This SAX handler insert rows to database
 * <p>The behavior of this handler is by sending the
 * events received from the SAX handler in batches
 */

//Purpose of this handler is to accelerate the insert
//handling by sending several insert to batches.
//The batch size is by default 100
class SAXBatchLoadHandler extends SAXLoadHandler {
    //=================================================================
    // DATA MEMBERS
    //=================================================================
    protected PreparedStatement pstmt = null;
    protected int rowsCounter = 0;
    protected int loops = 1;
    protected int m_batchSize = 100;


    //=================================================================
    // CONSTRUCTOR
    //=================================================================
    public SAXBatchLoadHandler(Connection conn, int commitInterval, Table table, boolean ignoreDups, boolean ignoreForeign,
                               JobHistory jh, String poolName) throws ConnectionPoolException {
        super(conn, commitInterval, table, ignoreDups, ignoreForeign, jh, poolName);
    }

    public void handleEndOfColumns() throws SQLException, PssInternalException {
        // The statement text is prepared once all column names are known; handleEndOfRow relies on
        // pstmt being set here.
        buildSQLText();
        isColumnListFull = true;
    }

    public void handleEndOfRow() throws SQLException, PssInternalException {
        int counter = 0;
        int listSize = valuesList.size();
        // Parameters are numbered from 1 in JDBC, so value i binds to position i + 1.
        while (counter < listSize) {
            try {
                DBUtilities.addVarToStatement(dbmsType,
                        pstmt,
                        counter + 1,
                        valuesList.get(counter),
                        typesList.get(counter));
            }
            catch (NumberFormatException nfe) {
                // A value that does not parse for its column type stops the load with the value,
                // type, column and table named.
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
            // The extra duplicate-check parameters come after the column values, matching the
            // order built into the SQL text.
            addDuplicateColumns(pstmt);
        }
        pstmt.addBatch();
        rowsCounter++;
        doExecute();
        // Values are cleared only after a successful add, so a thrown error leaves them as they
        // were.
        renullValuesList();
    }

    //This functions call the function that build the proper SQL text
    protected void buildSQLText() throws SQLException, PssInternalException {
        if (m_ignoreDups)
            buildDuplicateSQLText();
        else
            buildNoDuplicateSQLText();
    }

    //This function build a plain INSERT ... VALUES SQL text
    protected void buildNoDuplicateSQLText() throws SQLException {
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

    //This function build an INSERT ... SELECT SQL text whose WHERE clause
    //on the unique columns skips rows that already exist
    protected void buildDuplicateSQLText() throws SQLException {
        StringBuffer sqlText = new StringBuffer();
        //INSERT
        sqlText.append("INSERT INTO ");
        //INSERT tableName
        sqlText.append(tableName);
        //INSERT tableName()
        sqlText.append(" (");
        String vars = "";
        String seperator = "";
        String columnName;
        for (int counter = 0; counter < columnsList.size(); counter++) {
            columnName = columnsList.get(counter);
            if (counter > 0)
                seperator = ", ";
            //INSERT tableName(columnName, columnName
            sqlText.append(seperator + columnName);
            vars = vars + seperator + "?";
        }
        //INSERT tableName(columnName, columnName) SELECT
        sqlText.append(")(SELECT ");

        sqlText.append(vars);

        // The SELECT reads from this one-column subquery only to give the bound values a row
        // source; the WHERE clause then decides if that row is inserted.
        sqlText.append(" from (select PWGI_VERSION from PW_PWGI_GENERAL_INFORMATION) SUB1");
        StringBuffer tmp = getUniqueColumnsWhereClause(m_table.getName());
        // With no unique columns, no WHERE clause is added and every row is inserted.
        if (tmp != null) {
            //INSERT tableName(columnName, columnName) SELECT ?, ? from (...) SUB1 WHERE
            sqlText.append(" WHERE " + (tmp).toString());
            // When the loader writes to a table other than the target, uniqueness is also checked
            // against the loader's own table.
            if (!tableName.equals(m_table.getName()))
                sqlText.append(" AND " + getUniqueColumnsWhereClause(tableName));
        }

        sqlText.append(")");
        log.fine("the sql text to perform : " + sqlText.toString());
        pstmt = m_conn.prepareStatement(sqlText.toString());

    }

    //This function send the rows to batch and run them if the number
    //of rows in batch is equal to the batch size
    protected void doExecute() throws SQLException, PssInternalException {
        // The batch is only sent when the row count is a whole multiple of the batch size;
        // rowsCounter is reset to 0 on every commit, so with the default size of 100 and a commit
        // interval of 250 the rows after a commit send at counts 100 and 200, and the last 50 wait
        // for performCommit.
        if (rowsCounter % m_batchSize == 0) {
            int[] res = pstmt.executeBatch();
            if (log.isLoggerLevelEnabled(Level.FINER))
            {
                String s = "batch result - length: " + res.length + " ";
                for (int i = 0; i < res.length; i++)
                    s += i + ":" + res[i] + ",";
                log.finer(s);
            }
            pstmt.clearBatch();
        }

        //A commit interval of 0 or -1 means no commit per interval
        if (m_commitInterval == 0 || m_commitInterval == -1) {
            return;
        }
        else {
            // Counting restarts after each commit, so a commit happens every m_commitInterval
            // rows, not only once.
            if (rowsCounter >= m_commitInterval) {
                performCommit();
            }
        }
    }

    //Finish the load operation
    //run the rows from the last batch
    //Copy the data to destination table
    //Commit the data and close the handle operation
    public void forceExecute() throws SQLException, PssInternalException {
        //A commit interval of -1 means no commit is performed at all
        if (m_commitInterval == -1) {
            return;
        }
        else if (rowsCounter > 0) {
            performCommit();
            closeHandler();
        }
    }

    //Run the rows from the current batch
    //Copy the data to destination table
    //Commit the data
    protected void performCommit() throws SQLException, PssInternalException {
        // The rows reported are this interval's rows times the number of commits so far; with an
        // interval of 250, the second commit reports 500, which is exact only while every interval
        // is full.
        m_jh.setRowsProcessed(rowsCounter * loops);
        loops++;
        // Rows still waiting in the batch must be sent before the copy, or the copy and the commit
        // would leave them out.
        pstmt.executeBatch();
        pstmt.clearBatch();
        // The copy has to come before the commit so that the copied rows join the same
        // transaction.
        copyValuesFromTemporaryTable();
        rowsCounter = 0;
        m_conn.commit();
    }

    //Close the preparedStatement
    public synchronized void closeHandler() throws SQLException {
        if (null != pstmt) {
            pstmt.close();
            pstmt = null;
        }
    }

    protected LoadedInstanceInformation[] getLoadedInstances() {
        return new LoadedInstanceInformation[0];
    }
}
