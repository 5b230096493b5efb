package com.sydalia.shared.dbms.snapshots;

import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.loader.LoadedInstanceInformation;
import com.sydalia.shared.pw.DBType;
import com.sydalia.shared.pw.TimestampController;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * This class produces the aggregation for one table
 * The insert statement is retrieved using get Select Statements,
 * according to table's definition.
 * NOTE: pseudo tables should be configured with source and join
 */
public class SnapshotOtherTable extends SnapshotTable {


    Table m_table = null;
    /**
     * This table is used in aggregated pseudo tables to build the aggregation table
     */
    protected String m_temporaryTable = null;
    protected boolean commitAllowed = true;//as default
    /**
     * This member contains the original loaded table, so in case we are aggregated pseudo table we can
     * replace th einstance table we want to have the information for 
     (for example if duplicates are allowed table is aggregated with rowid)
     */
    private String m_loadedTable = null;
    /**
     * This member contains an array of instanceIDs, that are needed in order to produce the aggregation
     */
    private LoadedInstanceInformation lii[] = null;
    private TimestampController m_tc = TimestampController.getInstance();
    /**
     * Snapshot's timestamp    
     */
    protected Timestamp now = new Timestamp(I3Time.getTime());

    /**
     * Table constructor. construct the object according to temporary Table,and instance needed for the snapshot
     * @param m_temporaryTable - temporaryTable needed for aggregating pseudo Tables
     * @param m_table - the table for snapshot to perform
     * @param m_loadedTable - original loaded table
     * @param m_con - fetched connection from the connection pool
     * @param jobGroup - The group of jobs that contains snapshot for given instance IDs and user passed as parameters
     * @param lii - loaded instances information
     * @throws com.sydalia.shared.util.exception.PssInternalException - internal error while fetching emtadata information
     */
    public SnapshotOtherTable(String m_temporaryTable, Table m_table, String m_loadedTable, Connection m_con, JobGroup jobGroup,
            LoadedInstanceInformation[] lii)
            throws SQLException, PssInternalException {
        super(m_con, jobGroup);
        ((ConnectionTimestamp)m_con).setActivatePres(true);
        this.m_temporaryTable = m_temporaryTable;
        this.m_loadedTable = m_loadedTable;
        this.lii = lii;
        if (m_temporaryTable != null) {
            // A temporary table means this snapshot is part of a larger pseudo-table aggregation,
            // so commits are left to the caller and truncation is refused in performSnapshot.
            commitAllowed = false;
        }
        this.m_table = m_table;
        
        // The job is tied to an instance only when exactly one instance is loaded; otherwise -1 is
        // passed. An empty lii array also gets -1.
        jh = jobGroup.getNewJobHistory(lii.length == 1 ? lii[0].getInstanceID() : -1,m_table.getName(), "SNAPSHOT");
        logger.finer("aggregation for table " + m_table.getName() + " job id :" + jh.getJobId());
        // The insert text is built once here, so the table, temporary table and loaded table must
        // already be set above.
        insertText = getSelectStatement();

    }

    /**
     * This function executes the table's snapshot according to a given insert text
     * @throws com.sydalia.shared.util.exception.PssInternalException - Insert failed
     */
    protected void executeSnapshot ()
            throws PssInternalException {
        PreparedStatement pstmt = null;
        Statement stmt = null;
        try {
            // Statistics tables carry a "?" placeholder for each received-timestamp column, so
            // they need a prepared statement bound to the snapshot time; other tables run as plain
            // text.
            if (m_table instanceof StatisticsTable) {
                pstmt = m_con.prepareStatement(insertText);
                // One parameter is bound for each received-timestamp column placed by the source
                // build; a full text statement carries none.
                int paramCount = 0;
                if (m_table.getSource() != null) {
                    for (int ik = 0; ik < m_table.getColumnsNumber(); ik++) {
                        if (m_table.getColumn(ik).getName().endsWith("_RECIEVED_TIMESTAMP")) {
                            paramCount++;
                        }
                    }
                }
                for (int ip = 1; ip <= paramCount; ip++) {
                    pstmt.setTimestamp(ip, now);
                }
                int updateRes = pstmt.executeUpdate();
                if (updateRes > 0) {
                    m_rowsInserted += updateRes;
                }
                pstmt.close();
            } else {
                stmt = m_con.createStatement();

                int updateRes = stmt.executeUpdate(insertText);
                if (updateRes > 0) {
                    m_rowsInserted += updateRes;
                }
                stmt.close();
            }
            jh.setRowsProcessed(m_rowsInserted);
            logger.finer("select: " + insertText);
            logger.finer("aggregation on table " + m_table.getName() + " " + m_rowsInserted + " rows were inserted");
            //in case we are a pseudo table we need to take the information about statistics timestamps            
            if ((m_rowsInserted > 0) && (m_table instanceof StatisticsTable) &&
                    (ddml.getTable(m_loadedTable, true) instanceof StatisticsTable)) {
                // Characters 3 to 6 of the loaded table name are passed as its prefix, so the name
                // must be at least 7 characters long.
                m_tc.addSameEntry(m_con, m_loadedTable.substring(3, 7), m_temporaryTable, m_table.getName());
            }

            if (commitAllowed) {
                m_con.commit();
            }

        } catch (SQLException ex) {
            if (pstmt != null) {
                try {
                    pstmt.close();
                } catch (Exception ex2) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception ex2) {
                }
            }
            if (jh != null) {
                jh.updateJobFailed(ex.getMessage());
            }
            jobFailed = true;
            // The commit still runs after a failure, so statements that succeeded earlier on this
            // connection are kept rather than rolled back.
            if (commitAllowed) {
                try {
                    m_con.commit();
                } catch (Exception e2) {
                }
            }
            logger.finer("select: " + insertText);
            logger.finer("aggregation on table " + m_table.getName() + "has failed");
            // The SQLException is wrapped, so callers see a PssInternalException-type failure and
            // jobFailed is already set to true.
            throw new InfraException(ex, "snapshot failed");
        }
    }

    /**
     * Builds a select statement according to table's definition
     * @return select statement for current table
     * @throws com.sydalia.shared.util.exception.PssInternalException - given table did not contain source nor full text dfinitions
     */
    protected String getSelectStatement() throws  PssInternalException {
        String sqlText = null;
        if (m_table.getSource() == null) {
            sqlText = buildSelectForFullText();
        } else {
            sqlText = buildSelectForSource();
        }
        return sqlText;
    }

    /**
     * Builds the select statement for a table with not-null attribute called Source
     * @return select statement for current table
     */
    private String buildSelectForSource() {
        String insertTable = m_table.getName();
        errorInformationProps.put("Insert table aggregation is : ", insertTable);

        String columns_list = null;
        String insert_columns_list = null;
        String from_list = m_table.getSource();
        String where_clause = m_table.getJoin();
        String groupBy = m_table.getGroupBy();
        for (int ik = 0; ik < m_table.getColumnsNumber(); ik++) {
            String columnName = m_table.getColumn(ik).getName();
            //if we are a statistics table, we just  get the sysdate
            //for the statistics received timestamp
            if (columnName.endsWith("_RECIEVED_TIMESTAMP") && (m_table instanceof StatisticsTable)) {
                if (columns_list == null) {
                    columns_list = getSpecificDbmsSysdate();
                    insert_columns_list = columnName;
                } else {
                    columns_list += "," + getSpecificDbmsSysdate();
                    insert_columns_list += "," + columnName;
                }
            } //if this is some table_ROWID than we need to take it from loaded
            else if (columnName.endsWith("_ROWID")) {
                String rowidColumnName = getSpecificDbmsRowidSelect();
                //if we have GROUP BY -> MIN of rowid no matter how we do it
                if (groupBy != null) {
                    // With a GROUP BY each group yields one row, so the rowid must be aggregated;
                    // MIN picks one representative row.
                    rowidColumnName = " MIN(" + rowidColumnName + ") ";
                }
                if (columns_list == null) {
                    columns_list = rowidColumnName;
                    insert_columns_list = columnName;
                } else {
                    columns_list += "," + rowidColumnName;
                    insert_columns_list += "," + columnName;
                }
            }
            //otherwise the column is taken only when it has its own source
            else if (m_table.getColumn(ik).getSource() != null) {
                if (columns_list == null) {
                    columns_list = m_table.getColumn(ik).getSource();
                    insert_columns_list = columnName;
                } else {
                    columns_list += "," + m_table.getColumn(ik).getSource();
                    insert_columns_list += "," + columnName;
                }
            }
        }

        //if we are a pseudo table we replace the source before getting the information from the loaders data
        if (m_temporaryTable != null) {
            //replace in insert_from_list
            int startInd = from_list.indexOf(m_loadedTable);
            int matchedLen = m_loadedTable.length();
            if (startInd == -1) { //linkable table names
                // If the full name is not found, the name without its last character is tried, and
                // the replacement skips only the matched length. If neither form is found, the
                // source is left as it is.
                matchedLen = m_loadedTable.length() - 1;
                startInd = from_list.indexOf(m_loadedTable.substring(0, matchedLen));
            }
            if (startInd != -1) {
                from_list = from_list.substring(0, startInd) + m_temporaryTable + from_list.substring(startInd +
                        matchedLen);
            }

        }

        if (where_clause != null) {
            where_clause = " WHERE " + where_clause;
        } else {
            where_clause = "";
        }
        String insertFullTerm = "INSERT INTO " + insertTable + " (" + insert_columns_list + ")" +
                " SELECT " + columns_list + " FROM " + from_list + where_clause;
        if (groupBy != null) {
            insertFullTerm += " GROUP BY " + groupBy;
        }
        logger.finer(insertFullTerm);
        errorInformationProps.put("aggregation select is : ", insertFullTerm);
        return insertFullTerm;
    }

    /**
     * Builds a select according to given full text from table's definition
     * Supported full text definition for SNAPSHOT:
     *      <FullText>SELECT MAX(COL1),COL2,MAX(COL3) FROM TABLE1 a,TABLE2 b JOIN c WHERE a.COL4 = PARAM1 GROUP BY COL2</FullText>
     * @return select statement for current table
     * @throws com.sydalia.shared.util.exception.PssInternalException - Full text was not supplied
     */
    private String buildSelectForFullText() throws  PssInternalException {
        String insert_columns_list = null;
        for (int ik = 0; ik < m_table.getColumnsNumber(); ik++) {
            if (insert_columns_list == null) {
                insert_columns_list  = m_table.getColumn(ik).getName();
            } else {
                insert_columns_list += "," + m_table.getColumn(ik).getName();
            }
        }
        String fullTerm = m_table.getFullText();
        if (fullTerm == null) {
            throw new InfraException(null, logger.getMSGTranslation("2050055", null,
                                                         new Object[] { m_table.getName() }));
        }

        // The full text must supply exactly the selected columns in the table's column order,
        // because every table column is listed in the INSERT.
        fullTerm = "INSERT INTO " + m_table.getName()+ " (" + insert_columns_list + ") " + fullTerm;
        return fullTerm;
    }

    /**
     * This function manages the running of snapshot on a table:
     * calls truncate (if needed), inserts the data according to a given insert
     * and updates the job history with the data times before finishing the job
     * @throws java.sql.SQLException
     */
    public void performSnapshot ()
            throws SQLException, PssInternalException {
        Statement stmt = null;
        try {
            if (m_table.getTruncate()) {
                // Truncation commits immediately, which is not allowed while this snapshot belongs
                // to an uncommitted pseudo-table aggregation.
                if (!commitAllowed) {
                    throw new InfraException(null, logger.getMSGTranslation("2050053", null,
                                                                 new Object[] { m_table.getName() }));
                }
                stmt = m_con.createStatement();
                stmt.execute("truncate table " + m_table.getName());
                stmt.close();
                m_con.commit();
            }

            executeSnapshot();
            // Data times come from the first loaded instance only. With an empty array they are
            // not set.
            if (lii.length > 0) {
               jh.setDataStartTime(lii[0].getStartTime());
               jh.setDataEndTime(lii[0].getEndTime());
            }
            jh.finishJob();
        } catch (SQLException ex) {
            if (stmt != null) {
                stmt.close();
            }
            throw ex;
        }

    }

    protected String getSpecificDbmsRowidSelect() {
        if (DBType.getPWDBType().equalsIgnoreCase("mssql") && (m_table instanceof StatisticsTable))
        {
            String tablePrefix = m_table.getSource();
            // For SQL Server statistics tables the rowid is the source table's own ROWID column,
            // named from characters 3 to 6 of the source. The source must be at least 7 characters
            // long.
            tablePrefix = tablePrefix.substring(3, 7);
            return (" " + tablePrefix + "_ROWID ");
        }

        // On other databases the empty string leaves an empty item in the select list.
        return "";
    }

    //a bind placeholder for the snapshot's timestamp
    protected String getSpecificDbmsSysdate() {
        // Each placeholder is bound in executeSnapshot to the time taken when this object was
        // created.
        return " ? ";
    }

}
