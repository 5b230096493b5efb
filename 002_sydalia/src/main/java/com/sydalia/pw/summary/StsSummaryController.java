package com.sydalia.pw.summary;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionTimestamp;
import com.sydalia.shared.dbms.jobHistory.JobGroup;
import com.sydalia.shared.dbms.utils.DBUtilities;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores all received tables from Extractor in memory.
 * Tables stored in a map with this structure:
 * table name (String) -> partition timestamp (String) -> extractorInstance (Integer)-> key received timestamp (String)
 *
 * The addLoadedTable(...) is the only external interface method to store new table received from Extractor.
 *
 * The state is also kept in the PS_PWSC_STS_SUMMARY_CONTROLLER table.
 * "PWSC_SUMMARY_TIMESTAMP" identifies that given "partition" of received table(s) is currently summarized or just summarized.
 * All rows with the PWSC_SUMMARY_TIMESTAMP field NULL identify the "waiting for summary" data.
 * Rows with the PWSC_SUMMARY_TIMESTAMP field not NULL are reverted back into NULL state (to be summarized)
 * during PW start-up or when new summary task is run.
 */

public class StsSummaryController {
    // "partition" period in milliseconds (15 minutes).
    public static long PART_MILLIS = 900000L;

    // train slice value - length in millis by which sampled tables recorded into partitions (15 minutes).
    public static long T_SLICE_MILLIS = 900000L;

    private final Logger m_logger;

    // map table name -> "table partition start time" -> Extractor instance ID -> received time
    private final HashMap<String, HashMap<String, HashMap<Integer, String>>> m_tablesMap;

    /**
     * The singleton is read outside the lock in getInstance, and the field is not volatile.
     */
    private static StsSummaryController m_summaryController = null;

    private static final String RESET_SUMMARY_STMT =
    		"UPDATE PS_PWSC_STS_SUMMARY_CONTROLLER SET PWSC_SUMMARY_TIMESTAMP = NULL WHERE PWSC_SUMMARY_TIMESTAMP IS NOT NULL";

    private enum AddMode {
        INIT,
        LOAD,
        SUMM
    }

    private StsSummaryController() {
        m_logger = LogService.loadLogger("com.sydalia.shared.dbms.nrt.summary", null, "PW", "PWFP", null, null, false, null, null);
        m_tablesMap = new HashMap<String, HashMap<String, HashMap<Integer, String>>>(20);

        // init() runs inside the constructor, so the first getInstance() call both resets and
        // reloads the control table.
        init();
    }

    public static StsSummaryController getInstance() {
        if (m_summaryController == null) {
            // run method in sync mode to ensure single initialisation
            m_summaryController = getInstanceSynchronized();
        }

        return m_summaryController;
    }

    private static synchronized StsSummaryController getInstanceSynchronized() {
        if (m_summaryController == null) {
            m_summaryController = new StsSummaryController();
        }

        return m_summaryController;
    }

    /**
     * Normalizing table partition start time and made stamp with received time to create table partition
     * received time.
     *
     * @param tableName
     * @param instanceId
     * @param sSliceStartTime Train Slice start time. It will be truncated up to appropriate period boundary
     * @param receivedTimeMillis
     * @param conn
     * @throws SQLException
     */
    public void addLoadedTable(String tableName, int instanceId, long sSliceStartTime, long receivedTimeMillis, Connection conn) throws SQLException {
        // Truncating to a slice boundary means that with a 900000 ms slice, 1000000 becomes
        // 900000, so every time inside one slice maps to the same partition key.
        String tSliceStartTime = PsDateFormat.formatGMT((sSliceStartTime / T_SLICE_MILLIS) * T_SLICE_MILLIS); // just in case truncate to correct value
        String receivedTime = PsDateFormat.formatGMT(receivedTimeMillis);
        try {
            addLoadedTable(tableName, instanceId, tSliceStartTime, receivedTime, AddMode.LOAD, conn);
        }
        catch (ParseException pe) {
            // ParseException is wrapped unchecked so the public signature throws only
            // SQLException.
            throw new RuntimeException("Failed to register loaded table due: " + pe.getMessage(), pe);
        }
    }

    /**
     * INIT rebuilds the map only, LOAD also inserts a new row, and SUMM compares received times
     * and deletes the older saved row.
     */
    private void addLoadedTable(String tableName, int instanceId, String tSliceStartTime, String receivedTime, AddMode addMode, Connection conn) throws SQLException, ParseException {
        boolean isNew = false;
        HashMap<String, HashMap<Integer, String>> tSlicesMap = m_tablesMap.get(tableName);
        if (tSlicesMap == null) {
            // add table and use it further
            isNew = addTable(tableName);
            tSlicesMap = m_tablesMap.get(tableName);
        }

        HashMap<Integer, String> instancesMap = null;
        // Each table's slice map is locked on its own, so different tables can be updated
        // concurrently.
        synchronized (tSlicesMap) {
            instancesMap = tSlicesMap.get(tSliceStartTime);
            if (instancesMap == null) {
                instancesMap = new HashMap<Integer, String>(200); // estimated instances count
                tSlicesMap.put(tSliceStartTime, instancesMap);
                isNew = true;
            }

        String savedReceivedTime = null;
        synchronized (instancesMap) {
            savedReceivedTime = instancesMap.get(instanceId);
            if (savedReceivedTime == null) {
                // register new table partition
                instancesMap.put(instanceId, receivedTime);
                isNew = true;
            }
            else if ((addMode == AddMode.SUMM) && (receivedTime.compareTo(savedReceivedTime) < 0)) {
                // there is a situation when saved partition received time is in future and new is back in past
                // so we need to store this newly received partition and commit the previously saved one
                instancesMap.put(instanceId, receivedTime);
                commitTablePartitionSummary(conn, tableName, tSliceStartTime, savedReceivedTime, instanceId);
            }

            // A row is inserted only when a table, slice or instance entry was new, so a repeated
            // load for a known instance does not add a second row.
            if ((addMode == AddMode.LOAD) && isNew) {
                insertIntoSummaryController(conn, tableName, instanceId, tSliceStartTime, receivedTime);
            }
        }
        }
    }

    private void insertIntoSummaryController(Connection conn, String tableName, int instanceId, String tSliceStartTime, String receivedTime) throws SQLException, ParseException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("INSERT INTO PS_PWSC_STS_SUMMARY_CONTROLLER "
                                       + "(PWSC_TABLE_NAME, PWSC_CONTEXT_ID, PWSC_PARTITION_TIMESTAMP, PWSC_RECEIVED_TIMESTAMP) "
                                       + "VALUES(?, ? ,?, ?)");
            ps.setString(1, tableName);
            ps.setInt(2, instanceId);
            ps.setTimestamp(3, PsDateFormat.parse(tSliceStartTime));
            ps.setTimestamp(4, PsDateFormat.parse(receivedTime));

            ps.executeUpdate();
        }
        finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * This is synchronized on the controller, so two threads adding the same table create only one
     * slice map and only the first reports true.
     */
    private synchronized boolean addTable(String tableName) {
        HashMap<String, HashMap<Integer, String>> tSlicesMap = m_tablesMap.get(tableName);
        if (tSlicesMap == null) {
            tSlicesMap = new HashMap<String, HashMap<Integer, String>>(10);
            m_tablesMap.put(tableName, tSlicesMap);
            return true;
        }

        return false;
    }

    private void init() {
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        ConnectionManager cm = null;
        try {
            cm = ConnectionManager.getInstance();
            conn = cm.getConnection("pw");
            stmt = conn.createStatement();

            // Interrupted summaries from an earlier run are returned to the waiting state before
            // the map is loaded.
            stmt.executeUpdate(RESET_SUMMARY_STMT);

            rs = stmt.executeQuery("SELECT PWSC_TABLE_NAME, PWSC_PARTITION_TIMESTAMP, PWSC_CONTEXT_ID, PWSC_RECEIVED_TIMESTAMP "
            										+ "FROM PS_PWSC_STS_SUMMARY_CONTROLLER ORDER BY 1, 2, 3");
            while (rs.next()) {
                String tableName = rs.getString(1);
                // The stored timestamps are formatted locally, while new values use formatGMT; the
                // map keys are strings, so both forms must produce the same text for a partition.
                String tSlicesStartTime = PsDateFormat.format(rs.getTimestamp(2)); // different timezone, set format as local
                int contextId = rs.getInt(3);
                String receivedTime = PsDateFormat.format(rs.getTimestamp(4)); // different timezone, set format as local

                // The null connection is allowed only because INIT mode never touches the
                // database.
                addLoadedTable(tableName, contextId, tSlicesStartTime, receivedTime, AddMode.INIT, null);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to initialize STS Summary Controller dut to: " + e.getMessage(), e);
        }
        finally {
            try { if (rs != null)   rs.close();     }      catch (SQLException se)  { }
            try { if (stmt != null) stmt.close();   }      catch (SQLException se)  { }
            if (cm != null) {
                // The statement is closed before the connection goes back to the pool.
                cm.freeConnection(conn);
            }
        }
    }

    public ArrayList<StsSummaryParallelTask> startNewSummaryProcess(JobGroup jobGroup, Connection conn) {
        // reset all invalid entries to make them possible to be summarized by this or other summaryProcess
        ArrayList<StsSummaryParallelTask> summaryTasks = new ArrayList<StsSummaryParallelTask>(100);

        resetPreviousSummaryProcess(conn);

        PreparedStatement stmt = null;
        ResultSet rs = null;
        String tSliceStartTime = null;
        String tableName = null;
        try {
            stmt = conn.prepareStatement("SELECT DISTINCT PWSC_TABLE_NAME, PWSC_PARTITION_TIMESTAMP "
                                         + "FROM PS_PWSC_STS_SUMMARY_CONTROLLER WHERE PWSC_PARTITION_TIMESTAMP < ? "
                                         + "ORDER BY 2 DESC,1 ASC");
            // This is the start of the current slice. Rows at or after it are excluded so that a
            // slice still receiving data is not summarized.
            long currTimeSlice = (I3Time.getTime() / T_SLICE_MILLIS) * T_SLICE_MILLIS;

            // last slice must be skipped, so filter all that equal or grater than last slice start time
            DBUtilities.setPwNotNullableTimestamp(stmt, 1, PsDateFormat.parse(PsDateFormat.formatGMT(currTimeSlice)));
            rs = stmt.executeQuery();

            while (rs.next()) {
                tableName = rs.getString(1);
                tSliceStartTime = PsDateFormat.format(rs.getTimestamp(2)); // different timezone, set format as local

                try {
                    StsSummaryParallelTask rli = new StsSummaryParallelTask(tableName, tSliceStartTime, jobGroup);
                    summaryTasks.add(rli);
                }
                catch (PssInternalException pExp) {
                    // no summary task can be created for this table - skip it
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to get tables to be summaried due to:" + e.getMessage(), e);
        }
        finally {
            closeResultSetAndStatement(stmt, rs);
        }

        return summaryTasks;
    }

    private void closeResultSetAndStatement(PreparedStatement stmt, ResultSet rs) {
        try { if (rs != null)   rs.close();     }      catch (SQLException se)  { }
        try { if (stmt != null) stmt.close();   }      catch (SQLException se)  { }
    }

    /**
     * Rows that still carry a summary timestamp are merged back into memory first, then cleared,
     * and the change is committed on the caller's connection.
     */
    private synchronized void resetPreviousSummaryProcess(Connection conn) {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            boolean isResetRequired = false;
            stmt = conn.createStatement();
            rs = stmt.executeQuery("SELECT PWSC_TABLE_NAME, PWSC_PARTITION_TIMESTAMP, PWSC_CONTEXT_ID, PWSC_RECEIVED_TIMESTAMP "
            										+ "FROM PS_PWSC_STS_SUMMARY_CONTROLLER WHERE PWSC_SUMMARY_TIMESTAMP IS NOT NULL "
            										+ "ORDER BY 1, 2, 3");
            while (rs.next()) {
                String tableName = rs.getString(1);
                String tSlicesStartTime = PsDateFormat.format(rs.getTimestamp(2)); // different timezone, set format as local
                int contextId = rs.getInt(3);
                String receivedTime = PsDateFormat.format(rs.getTimestamp(4)); // different timezone, set format as local

                // The SUMM mode may delete duplicate rows here, inside the same transaction that
                // is committed below.
                addLoadedTable(tableName, contextId, tSlicesStartTime, receivedTime, AddMode.SUMM, conn);
                isResetRequired = true;
            }
            rs.close();
            rs = null;
            if (isResetRequired) {
                stmt.executeUpdate(RESET_SUMMARY_STMT);
            }
            conn.commit();
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to reset previous summary process due to:" + e.getMessage(), e);
        }
        finally {
            try { if (rs != null)   rs.close();     }      catch (SQLException se)  { }
            try { if (stmt != null) stmt.close();   }      catch (SQLException se)  { }
        }
    }

    /**
     * A copy of the keys is returned, so callers may iterate it while entries are being removed.
     */
    public Set<Integer> getContexts(String tableName, String tSlicesStartTime) {
        HashMap<String, HashMap<Integer, String>> tSlicesMap = m_tablesMap.get(tableName);
        if (tSlicesMap == null) {
            return new HashSet<Integer>();
        }
        HashMap<Integer, String> contextsMap;
        synchronized (tSlicesMap) {
            contextsMap = tSlicesMap.get(tSlicesStartTime);
        }
        if (contextsMap == null) {
            return new HashSet<Integer>();
        }

        synchronized (contextsMap) {
            return new HashSet<Integer>(contextsMap.keySet());
        }
    }

    /**
     * The table and slice are expected to exist in memory; an unknown one causes a
     * NullPointerException. Element 0 is the saved received time and element 1 is the current time
     * used as the summary start.
     */
    public String[] startTablePartitionSummary(Connection conn, String tableName, String tSlicesStartTime, Integer contextId) {
        HashMap<String, HashMap<Integer, String>> tSlicesMap =  m_tablesMap.get(tableName);

        HashMap<Integer, String> instancesMap = tSlicesMap.get(tSlicesStartTime);

        String[] recievedRange = new String[2];
        synchronized(instancesMap) {
            recievedRange[0] = instancesMap.get(contextId);
            recievedRange[1] = PsDateFormat.formatGMT(I3Time.getTime());

            PreparedStatement pStmt = null;
            try {
                ((ConnectionTimestamp)conn).setActivatePres(true);
                pStmt = conn.prepareStatement("UPDATE PS_PWSC_STS_SUMMARY_CONTROLLER"
                                              + " SET PWSC_SUMMARY_TIMESTAMP = ?"
                                              + " WHERE PWSC_TABLE_NAME = {pss cast(varchar,?)}"
                                              + " AND PWSC_RECEIVED_TIMESTAMP = ?"
                                              + " AND PWSC_PARTITION_TIMESTAMP = ?"
                                              + " AND PWSC_CONTEXT_ID = ?");

                DBUtilities.setPwNotNullableTimestamp(pStmt, 1, PsDateFormat.parse(recievedRange[1]));
                pStmt.setString(2, tableName);
                DBUtilities.setPwNotNullableTimestamp(pStmt, 3, PsDateFormat.parse(recievedRange[0]));
                DBUtilities.setPwNotNullableTimestamp(pStmt, 4, PsDateFormat.parse(tSlicesStartTime));
                pStmt.setInt(5, contextId);
                // The row is matched on its exact received time, so a mismatch only logs at fine
                // level and the entry is still removed.
                int updateCount = pStmt.executeUpdate();

                if (updateCount != 1) {
                    m_logger.fine("-1", "A single row should be updated. "
                                  + "Updated rows count: " + updateCount
                                  + ". Table: " + tableName
                                  + ". Context: " + contextId
                                  + ". Partition: " + tSlicesStartTime + ".", null);
                }

                conn.commit();

                // clean up - remove entry after start
                instancesMap.remove(contextId);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to start table partition summary for Table: " + tableName
                                           + ", Context: " + contextId
                                           + ", Partition: " + tSlicesStartTime
                                           + " due to:" + e.getMessage(), e);
            }
            finally {
                ((ConnectionTimestamp)conn).setActivatePres(false);
                if (pStmt != null) {
                    try {
                        pStmt.close();
                    }
                    catch (SQLException se) { }
                }
            }
        }

                // clean up, if needed - remove entry after start
        synchronized(tSlicesMap) {
            // The empty slice is dropped under the slice-map lock, which is also held while
            // instances are added.
            if(instancesMap.isEmpty()){
                tSlicesMap.remove(tSlicesStartTime);
            }
        }

        return recievedRange;
    }

    /**
     * This deletes the row for one received time and commits it immediately on the given
     * connection.
     */
    public void commitTablePartitionSummary(Connection conn, String tableName, String tSlicesStartTime, String receivedTime, Integer contextId) throws ParseException {
        PreparedStatement pStmt = null;
        try {
            ((ConnectionTimestamp)conn).setActivatePres(true);
            pStmt = conn.prepareStatement("DELETE FROM PS_PWSC_STS_SUMMARY_CONTROLLER"
                                          + " WHERE PWSC_RECEIVED_TIMESTAMP = ?"
                                          + " AND PWSC_TABLE_NAME = {pss cast(varchar,?)}"
                                          + " AND PWSC_PARTITION_TIMESTAMP = ?"
                                          + " AND PWSC_CONTEXT_ID = ?");

            DBUtilities.setPwNotNullableTimestamp(pStmt, 1, PsDateFormat.parse(receivedTime));
            pStmt.setString(2, tableName);
            DBUtilities.setPwNotNullableTimestamp(pStmt, 3, PsDateFormat.parse(tSlicesStartTime));
            pStmt.setInt(4, contextId);
            pStmt.executeUpdate();
                conn.commit();
        }
        catch (SQLException se) {
            throw new RuntimeException("Failed to commit table partition summary for Table: " + tableName
                                       + ", Context: " + contextId
                                       + ", Partition: " + tSlicesStartTime
                                       + " due to:" + se.getMessage(), se);
        }
        finally {
            ((ConnectionTimestamp)conn).setActivatePres(false);
            if (pStmt != null) {
                try {
                    pStmt.close();
                }
                catch (SQLException se) { }
            }
        }
    }

    /**
     * Returns time slice start time for n slice length  where time slice truncated up to period
     *
     * @param time
     * @return time slice start time as number of millis
     */
    public static long getPartitionStartTime(long time) {
        // For example, 1000000 gives 900000.
        return (time / PART_MILLIS) * PART_MILLIS;
    }

    /**
     * Returns time slice stop time for n slice length  where time slice truncated up to period
     *
     * @param time
     * @return time slice stop time as number of millis
     */
    public static long getPartitionEndTime(long time) {
        // For example, 1000000 gives 1800000; the end is exclusive and equals the next slice's
        // start.
        return (time / PART_MILLIS) * PART_MILLIS + PART_MILLIS;
    }
}
