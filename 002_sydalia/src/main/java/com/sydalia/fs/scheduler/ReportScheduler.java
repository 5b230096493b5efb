/*
 * Keeps one scheduler per process that turns rows of the report scheduling table into timed jobs
 * run by an MTSManager thread pool, and keeps those rows in step with the environment and app-tier
 * tables. Construction first adds scheduling rows for original reports that have none and deletes
 * rows whose context is gone, then loads each row whose time units are not 7 into a job keyed
 * "reportId ctxId". Callers later create, copy, retime and remove reports through the same tables
 * and the in-memory task map. A run sits between startJob, which takes a per-report "run" mutex
 * and marks the row RUNNING, and updateJobLastTime, which records the outcome and next time and
 * then releases that mutex. File transfers are guarded by a separate "file" mutex in
 * updateReportGetStatus.
 */
package com.sydalia.fs.scheduler;

import com.sydalia.fs.repgen.RepGenFactoryManager;
import com.sydalia.fs.shared.Environments;
import com.sydalia.fs.shared.Mutex;
import com.sydalia.fs.shared.Report;
import com.sydalia.fs.shared.ReportLister;
import com.sydalia.fs.shared.ReportSchedulerException;
import com.sydalia.fs.shared.Schedule;
import com.sydalia.fs.shared.Semaphore;
import com.sydalia.fs.util.ForesightLogger;
import com.sydalia.fs.util.PWUtil;
import com.sydalia.fs.util.ReportUtil;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.dbms.utils.SequenceGenerator;
import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.MTSManager;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.time.I3Time;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Singleton whose state lives in two maps: m_tasksList, which mirrors the tasks handed to the MTS
 * manager, and semaphores, which holds the per-report mutexes. Of the methods, only getInstance,
 * checkEnvironments, updateJobLastTime and getJobMutex are declared synchronized.
 */
public class ReportScheduler
{
    /**
     * Nineteen positional values. addReports and newReport bind them as: report id, context id,
     * two timestamps, result id 0, empty result text, an original flag, the running state, a
     * file-exists flag, the next execution time, the flag "F", then interval, time units, month
     * day, week day, hour, minutes, seconds and start time. The order must match the table's
     * column order because no column list is given.
     */
    public static final String INSERT_TO_SCHEDULED_TABLE = " insert into " + "PS_FSRS_REPORT_SCHEDULING" + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Matches only while FSRS_LAST_EXECUTION_RESULT_ID is 0, which startJob sets through
     * UPDATE_STATUS_TO_SCHEDULED_TABLE. If the row no longer matches, updateJobLastTime gets an
     * update count of 0 and falls back to UPDATE_TO_SCHEDULED_TABLE_TIME.
     */
    public static final String UPDATE_TO_SCHEDULED_TABLE = " update " + "PS_FSRS_REPORT_SCHEDULING" + " SET " +
                                                           " " + "FSRS_LAST_EXECUTION_START_TIME" + " = ?, " +
                                                           " " + "FSRS_LAST_EXECUTION_TIME" + " = ?, " +
                                                           " " + "FSRS_LAST_EXECUTION_RESULT_ID" + " = ?, " +
                                                           " " + "FSRS_LAST_EXECUTION_RESULT" + " = ?, " +
                                                           " " + "FSRS_RUNNING_STATE" + " = ?, " +
                                                           " " + "FSRS_NEXT_EXECUTION_TIME" + " = ? " +
                                                           " WHERE " + "FSRS_FSRP_ID" + " = ? " +
                                                           " AND " + "FSRS_CTX_ID" + " = ? " +
                                                           " AND " + "FSRS_LAST_EXECUTION_RESULT_ID" + " = 0 ";
    /**
     * Fallback form of the completion update. It writes the times, the state and the next run but
     * leaves the result id and the result text as they are.
     */
    public static final String UPDATE_TO_SCHEDULED_TABLE_TIME = " update " + "PS_FSRS_REPORT_SCHEDULING" + " SET " +
                                                                " " + "FSRS_LAST_EXECUTION_START_TIME" + " = ?, " +
                                                                " " + "FSRS_LAST_EXECUTION_TIME" + " = ?, " +
                                                                " " + "FSRS_RUNNING_STATE" + " = ?, " +
                                                                " " + "FSRS_NEXT_EXECUTION_TIME" + " = ? " +
                                                                " WHERE " + "FSRS_FSRP_ID" + " = ? " +
                                                                " AND " + "FSRS_CTX_ID" + " = ? ";
    /**
     * updateJobLastTime binds a null here after each run, so the stored start time is cleared
     * whenever a run finishes.
     */
    public static final String UPDATE_TO_SCHEDULED_TABLE_START_TIME = " update " + "PS_FSRS_REPORT_SCHEDULING" + " SET " +
                                                                      " " + "FSRS_START_TIME" + " = ? " +
                                                                      " WHERE " + "FSRS_FSRP_ID" + " = ? " +
                                                                      " AND " + "FSRS_CTX_ID" + " = ? ";
    /**
     * Eleven parameters. updateReportTiming binds them with a running counter in exactly this
     * order, so any new column must be added to both places at the same position.
     */
    public static final String UPDATE_NEXT_EXECUTION_TIME = " update " + "PS_FSRS_REPORT_SCHEDULING" + " SET " +
                                                              "FSRS_NEXT_EXECUTION_TIME" + " = ?, " +
                                                              "FSRS_INTERVAL" + " = ?, " +
                                                              "FSRS_TIME_UNITS" + " = ?, " +
                                                              "FSRS_MONTHDAY" + " = ?, " +
                                                              "FSRS_WEEKDAY" + " = ?, " +
                                                              "FSRS_HOUR" + " = ?, " +
                                                              "FSRS_MINUTES" + " = ?, " +
                                                              "FSRS_SECONDS" + " = ?, " +
                                                              "FSRS_START_TIME" + " = ?" +
                                                              " WHERE " + "FSRS_FSRP_ID" + " = ?" +
                                                              " AND " + "FSRS_CTX_ID" + " = ?";
    /**
     * Sets the state and resets the result id to 0, which arms the result-id check in
     * UPDATE_TO_SCHEDULED_TABLE. FSRS_IS_EMPTY is derived from the report's FSRP_IS_ORIGINAL
     * through the decode escape. The report id is bound twice: first for the subquery, then for
     * the WHERE clause.
     */
    public static final String UPDATE_STATUS_TO_SCHEDULED_TABLE = " update " + "PS_FSRS_REPORT_SCHEDULING" + " SET " +
                                                                  " " + "FSRS_RUNNING_STATE" + " = ? , " +
                                                                  " " + "FSRS_LAST_EXECUTION_RESULT_ID" + " = 0 , " +
                                                                  " " + "FSRS_IS_EMPTY" + " = (SELECT distinct " + "{pss decode (FSRP_IS_ORIGINAL,'N','F','T')}" + " from " + "PS_FSRP_REPORTS" + " WHERE " + "FSRP_ID" + "= ?) " +
                                                                  " WHERE " + "FSRS_FSRP_ID" + " = ? " +
                                                                  " AND " + "FSRS_CTX_ID" + " = ? ";
    /**
     * The context id comes before the report id here, the reverse of most other statements;
     * removeReport binds them in this order.
     */
    public static final String DELETE_SINGLE_REPORT_FROM_SCHEDULE = " DELETE from " + "PS_FSRS_REPORT_SCHEDULING" + " " +
                                                                    " WHERE " + "FSRS_CTX_ID" + " = ? " +
                                                                    " AND " + "FSRS_FSRP_ID" + " = ? ";
    public static final String DELETE_REPORT_APP_TIERS = " DELETE from " + "PS_FSRT_REPORT_APP_TIERS" + " " +
                                                         " WHERE " + "FSRT_FSRP_ID" + " = ? ";
    public static final String DELETE_REPORT_CATEGORIES = " DELETE from " + "PS_FSRC_REPORT_CATEGORIES" + " " +
                                                          " WHERE " + "FSRC_FSRP_ID" + " = ? ";
    /**
     * Rows whose FSRP_IS_ORIGINAL is 'T' are never deleted by this statement, so removeReport
     * keeps original report definitions while still deleting their scheduling, app-tier and
     * category rows.
     */
    public static final String DELETE_REPORT = " DELETE from " + "PS_FSRP_REPORTS" + " " +
                                               " WHERE " + "FSRP_IS_ORIGINAL" + " != 'T' " +
                                               " AND " + "FSRP_ID" + " = ?";
    /**
     * Alerts are keyed by a text id, the full context id joined to the report id with "_", rather
     * than by the two integers.
     */
    public static final String DELETE_SINGLE_REPORT_FROM_ALERTS = " DELETE from " + "PS_FSPA_PULSE_ALERTS" + " " +
                                                                  " WHERE " + "FSPA_REPORT_ID" + " = ? ";
    /**
     * The fifth column is fixed to 2 and the other eight are bound by newReport when copying a
     * template report.
     */
    public static final String ADD_NOT_ORIGINAL_REPORT = " INSERT INTO " + "PS_FSRP_REPORTS VALUES ( ?,?,?,?,2,?,?,?,?) ";
    /**
     * The fifth column is fixed to 2, the sixth to 'N' and the eighth to NULL. newReport binds the
     * remaining six when the report has no template.
     */
    public static final String ADD_NEW_REPORT = " INSERT INTO " + "PS_FSRP_REPORTS VALUES ( ?,?,?,?,2,'N',?,NULL,?) ";
    public static final String INSERT_REPORT_APP_TIER = " INSERT INTO " + "PS_FSRT_REPORT_APP_TIERS" + "  VALUES( ? , ? , ? , ?)";
    public static final String INSERT_REPORT_CATEGORIES = " INSERT INTO " + "PS_FSRC_REPORT_CATEGORIES" + "  VALUES( ? , ? )";
    /**
     * Written by updateReportGetStatus: "T" or "F" first, then the report id and the context id.
     */
    public static final String UPDATE_REPORT_FILE_EXISTS = " UPDATE " + "PS_FSRS_REPORT_SCHEDULING" + "  " +
                                                           "SET FSRS_FILE_EXISTS = ?  " +
                                                           "WHERE FSRS_FSRP_ID = ? " +
                                                           " AND FSRS_CTX_ID = ?";
    /**
     * Union of two branches. The first pairs reports with every app tier (INAP_ID) of a matching
     * tier code. When the tier row names a product code, at least one non-deleted, enabled
     * installation of that product must be connected to a live instance on the tier. The second
     * pairs 'ALL' reports with every environment (INEN_ID). Both branches drop pairs that already
     * have a scheduling row. Unlike getAllOriginalReportsForAddQuery, it applies no
     * FSRP_IS_ORIGINAL filter.
     */
    public static final String GET_ALL_REPORTS_FOR_ADD =
        "select distinct " +
        "FSRP_TEMPLATE," +
        "INAP_ID CTX_ID," +
        "FSRP_ID,FSRP_NAME,FSRP_SHORT_NAME," +
        "FSRP_GENERATOR_NAME,FSRP_REPEAT_TYPE, " +
        "FSRP_DEFAULT_TIME,FSRP_IS_ORIGINAL," +
        "FSRT_INLL_INIT_CODE,FSRT_INLL_INPR_CODE " +
        "from PS_FSRP_REPORTS, PS_FSRT_REPORT_APP_TIERS, PS_INAP_APP_TIER " +
        "WHERE " +
        "FSRP_ID = FSRT_FSRP_ID " +
        "AND FSRT_INTE_CODE = INAP_INTE_CODE " +
        "AND (FSRT_INLL_INPR_CODE IS NULL OR " +
        "EXISTS (SELECT 1 FROM PS_INII_INSTANCE_APPTIER, PS_INCE_INSTANCE, PS_INIC_INST_CONNECTION, PS_INLL_INSTALLATION " +
        "WHERE INII_INAP_ID = INAP_ID " +
        "AND INII_INCE_ID = INCE_ID" +
        "\tAND INCE_DELETED = 'F' AND INII_DELETED = 'F' " +
        "AND INCE_ID = INIC_INCE_ID " +
        "AND INIC_ENABLED = 'T' " +
        "AND INIC_INLL_ID = INLL_ID " +
        "AND INLL_INPR_CODE =  FSRT_INLL_INPR_CODE " +
        "AND (FSRT_INLL_INIT_CODE IS NULL OR INLL_INIT_CODE = FSRT_INLL_INIT_CODE) " +
        "AND INLL_DELETED='F' AND INLL_ENABLED ='T')) " +
        "AND NOT EXISTS " +
        "(select 1 from PS_FSRS_REPORT_SCHEDULING where FSRS_CTX_ID = INAP_ID and FSRS_FSRP_ID = FSRP_ID) " +
        "UNION " +
        "select distinct " +
        "FSRP_TEMPLATE," +
        "INEN_ID CTX_ID," +
        "FSRP_ID,FSRP_NAME,FSRP_SHORT_NAME," +
        "FSRP_GENERATOR_NAME,FSRP_REPEAT_TYPE, " +
        "FSRP_DEFAULT_TIME,FSRP_IS_ORIGINAL," +
        "FSRT_INLL_INIT_CODE,FSRT_INLL_INPR_CODE " +
        "from PS_FSRP_REPORTS, PS_FSRT_REPORT_APP_TIERS, PS_INEN_ENVIRONMENT " +
        "WHERE " +
        "FSRP_ID = FSRT_FSRP_ID " +
        "AND FSRT_INTE_CODE = 'ALL' " +
        "AND NOT EXISTS " +
        "(select 1 from PS_FSRS_REPORT_SCHEDULING where FSRS_CTX_ID = INEN_ID and FSRS_FSRP_ID = FSRP_ID) ";

    /**
     * Returns (report id, context id) scheduling pairs to drop. Tier-bound reports qualify when
     * the app tier row is gone, or when the tier row names a product code and no qualifying
     * installation remains, using the same checks as the add query. 'ALL' reports qualify when
     * their environment row is gone.
     */
    public static final String GET_ALL_REPORTS_FOR_DELETE =
        "select FSRS_FSRP_ID, FSRS_CTX_ID from " +
        " PS_FSRS_REPORT_SCHEDULING, PS_FSRT_REPORT_APP_TIERS " +
        " where FSRS_FSRP_ID = FSRT_FSRP_ID " +
        "AND FSRT_INTE_CODE<> 'ALL' " +
        "AND (NOT EXISTS (select INAP_ID from PS_INAP_APP_TIER  WHERE INAP_ID = FSRS_CTX_ID) " +
        " OR ( FSRT_INLL_INPR_CODE IS NOT NULL AND NOT EXISTS (SELECT 1 FROM PS_INII_INSTANCE_APPTIER, PS_INCE_INSTANCE, PS_INIC_INST_CONNECTION, PS_INLL_INSTALLATION " +
        "WHERE INII_INAP_ID = FSRS_CTX_ID " +
        "AND INII_INCE_ID = INCE_ID" +
        " AND INCE_DELETED = 'F' AND INII_DELETED='F' " +
        "AND INCE_ID = INIC_INCE_ID " +
        "AND INIC_ENABLED = 'T' " +
        "AND INIC_INLL_ID = INLL_ID " +
        "AND INLL_INPR_CODE =  FSRT_INLL_INPR_CODE " +
        "AND (FSRT_INLL_INIT_CODE IS NULL OR INLL_INIT_CODE = FSRT_INLL_INIT_CODE) " +
        "AND INLL_DELETED='F' AND INLL_ENABLED ='T'))" +
        ")" +
        "  UNION " +
        "select FSRS_FSRP_ID, FSRS_CTX_ID from " +
        " PS_FSRS_REPORT_SCHEDULING, PS_FSRT_REPORT_APP_TIERS" +
        " where FSRS_FSRP_ID = FSRT_FSRP_ID" +
        " AND FSRT_INTE_CODE= 'ALL' " +
        "AND NOT EXISTS ( " +
        "select INEN_ID from PS_INEN_ENVIRONMENT  WHERE INEN_ID = FSRS_CTX_ID) ";
    /**
     * initReportsInScheduler reads these ten columns by position, so the column order here fixes
     * the meaning of each index there.
     */
    public static final String GET_REPORTS_FOR_SCHEDULING = "select FSRS_FSRP_ID, FSRS_CTX_ID, FSRS_INTERVAL, FSRS_TIME_UNITS, FSRS_MONTHDAY, FSRS_WEEKDAY," +
                                                            " FSRS_HOUR, FSRS_MINUTES, FSRS_SECONDS, FSRS_START_TIME from " + "PS_FSRS_REPORT_SCHEDULING" + " ";
    /**
     * getReportTiming reads these five columns by position in this order.
     */
    public static final String GET_SCHEDULING_OF_REPORT = "select FSRS_NEXT_EXECUTION_TIME, FSRS_TIME_UNITS, FSRS_MONTHDAY, FSRS_WEEKDAY, FSRS_START_TIME from " + "PS_FSRS_REPORT_SCHEDULING" +
                                                          " WHERE " + "FSRS_FSRP_ID" + " = ? AND " + "FSRS_CTX_ID" + " = ?";
    /**
     * Running-state value written on creation and after each run.
     */
    public static final String WAITING = "WAITING";
    /**
     * Running-state value written by startJob.
     */
    public static final String RUNNING = "RUNNING";
    /**
     * Max number of parallel report creation threads.
     */
    public static final int DEFAULT_MAX_THREADS = 5;

    /**
     * New scheduling rows created by addReports start at 06:00:00 with these defaults.
     */
    public static final int DEFAULT_START_HOUR = 6;
    public static final int DEFAULT_START_MINUTES = 0;
    public static final int DEFAULT_START_SECONDS = 0;
    public static boolean isWIReady = true;
    /**
     * Read only inside init, which runs once from the constructor. It must therefore be set before
     * the first getInstance call to keep the synchronization and the scheduler from starting.
     */
    public static boolean isSchedulerStart = true;
    /**
     * One Mutex per key "task jobId ctxId", created on first request and reused afterwards, so
     * every caller naming the same task, report and context shares one lock.
     */
    private HashMap<String, Mutex> semaphores = new HashMap<String, Mutex>();
    /**
     * Set by the first successful getInstance call.
     */
    private static ReportScheduler repSch = null;

    /**
     * Freed by shutdown when non-null.
     */
    private Connection conn = null;
    /**
     * Created lazily, by startScheduler or by addReportToScheduler, with the pool size from
     * getMaxThreads.
     */
    private MTSManager m_mtsManager = null;
    private static final String MAX_THREADS = "max-threads";
    public static final String MAX_THREADS_URL = "registry/products/foresight/focalpoint";
    /**
     * Same keys as the MTS tasks ("reportId ctxId", one space). addReportToScheduler uses it to
     * choose between resume and add, and getJobNextTime and updateReportTiming use it to reach the
     * job object.
     */
    private HashMap<String, ScheduledReportJob> m_tasksList = new HashMap<String, ScheduledReportJob>();

    private static Logger m_logger = LogService.loadLogger("com.sydalia.fs", null, "FS", "FP", null, null, false, null);

    /**
     * Instantiates the ReportScheduler if needed and returns a reference to
     * the ReportScheduler object.
     * @return ReportScheduler returns the class's single instance.
     */
    public synchronized static ReportScheduler getInstance() throws ReportSchedulerException {
        // The method is synchronized, so two first callers cannot both construct an instance. If
        // the constructor throws, repSch stays null and the next call tries again.
        if (repSch == null)
            repSch = new ReportScheduler();
        return repSch;
    }

    /**
     * Protected constructor - to prevent multiple instances.
     */
    protected ReportScheduler() throws ReportSchedulerException {
        // All start-up work happens here, so the first getInstance call pays for the database
        // synchronization and for loading the jobs.
        init();
    }

    private void init() throws ReportSchedulerException {
        try {
            if (isSchedulerStart) {
                try {
                    // The sequences are created before the synchronization; newReport later draws
                    // report ids from "NEW_ID". A failure in this block is only logged as a
                    // warning, so the scheduler below still starts.
                    SequenceGenerator.create("NEW_ID", 100000L, 1, 5);
                    SequenceGenerator.create("UDR_QUERY_ID", 1L, 1, 5);
                    SequenceGenerator.create("MAIL_ID", 1L, 1, 5);


                    // synchronize the scheduled reports with the Infra environments
                    checkEnvironments();
                }
                catch (Exception e) {
                    ForesightLogger.log(e, ForesightLogger.WARN, "2510204",
                                        "Failed to synchronize Infra and Foresight data.", null);
                }


                // Only a SchedulerException from here reaches the outer catch, which turns it into
                // ReportSchedulerException and makes getInstance fail.
                startScheduler();
            }
        }
        catch (SchedulerException se) {
            ForesightLogger.log(se, ForesightLogger.SEVERE,
                                "2510060", "Foresight FocalPoint cannot be initialized.", null);
            throw new ReportSchedulerException("Can't Start scheduler.", se);
        }
    }

    /**
     * Start the scheduler daemon
     *
     * @throws SchedulerException
     */
    void startScheduler() throws SchedulerException {
        try {
            // Reuses a manager already created by addReportToScheduler during checkEnvironments,
            // so there is no second pool.
            if (m_mtsManager == null) {
                m_mtsManager = new MTSManager(getMaxThreads());
            }
            // Initialize all report for scheduling
            initReportsInScheduler();
        }
        catch (Exception ex) {
            throw new SchedulerException("unable to get scheduled events", ex);
        }
    }

    /** The task manager that holds the scheduled reports, keyed "reportId ctxId". */
    public MTSManager getMTS() {
        return m_mtsManager;
    }

    /**
     * gives the value of the max-threads attribute, which is exists in registry
     */
    public static int getMaxThreads() {
        // Sends a registry request tagged 33 and reads the reply under the same tag, so both
        // numbers must stay equal. The value is the text of the max-threads child of the returned
        // element. A missing element, which throws a NullPointerException, or non-numeric text
        // falls through to the catch blocks. For example, "8" gives 8 and "eight" gives 5.
        try {
            RegistryRequestBuilder rrb = new RegistryRequestBuilder();
            rrb.addGet(33, MAX_THREADS_URL);
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            Element root = rh.getResponse(33).getChild("focalpoint");
            String maxThreads = root.getChild(MAX_THREADS).getText();
            return Integer.parseInt(maxThreads);
        } catch (PssInternalException re) {
            ForesightLogger.log(re, ForesightLogger.FINE,
                                "2520100", "No data found for registry path:registry/products/foresight/focalpoint/max-threads",
                                new Object[]{MAX_THREADS_URL + "/" + MAX_THREADS});
        } catch (Exception re) {
            ForesightLogger.log(re, ForesightLogger.FINE,
                                "2520100", "No data found for registry path:registry/products/foresight/focalpoint/max-threads",
                                new Object[]{MAX_THREADS_URL + "/" + MAX_THREADS});
        }
        // Reached only after a logged failure above.
        return DEFAULT_MAX_THREADS;
    }

    /**
     * Pauses the MTS Manager threads and frees the connection
     */
    public void shutdown() {
        // Pauses the tasks rather than terminating them. The manager must already exist, which
        // holds once startScheduler has run.
        m_mtsManager.pauseAll();
        if (conn != null)
            try {
                PWUtil.freePWConnection(conn);
            }
            catch (Exception exp) {
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2510130", "Cannot free a PMDB connection.", null);
            }
    }

    /**
     * Adds new or deletes old environment's reports
     *
     * @throws Exception
     */
    public synchronized void checkEnvironments()
    throws Exception {
        // A null environment id selects every environment.
        checkEnvironments(null);
    }

    /**
     * Adds new or deletes old environment's reports. If the environment id is given, updates the reports in it only.
     *
     * @param EnvId:
     *            System enviroment id
     * @throws Exception
     */
    public synchronized void checkEnvironments(String EnvId)
    throws Exception {
        Connection con = null;
        Statement stmt = null;
        PreparedStatement pstmt = null;
        PreparedStatement delStmt = null;
        PreparedStatement delStmtAlrts = null;
        PreparedStatement delStmtRoles = null;
        PreparedStatement delStmtResults = null;
        ResultSet rset = null;
        String query = null;
        try
        {
            con = PWUtil.getPWConnection();
            // With an id, the first filter restricts the app-tier branch through INAP_INEN_ID and
            // the second restricts the 'ALL' branch through INEN_ID. The same value is bound to
            // both placeholders below. A non-numeric id throws at parseInt and is logged and
            // rethrown by the catch.
            if (EnvId != null)
                query = getAllOriginalReportsForAddQuery("AND INAP_INEN_ID = ? ", "AND INEN_ID = ? ");
            else
                query = getAllOriginalReportsForAddQuery("", "");
            m_logger.finer("query: " + query);
            pstmt = con.prepareStatement(query);
            if (EnvId != null) {
                pstmt.setInt(1, Integer.parseInt(EnvId));
                pstmt.setInt(2, Integer.parseInt(EnvId));
            }
            rset = pstmt.executeQuery();
            ArrayList<Report> reports = new ArrayList<Report>();

            Set<String> rep_names = new HashSet<String>();
            while (rset.next())
            {
                // Builds one Report per returned row; addReports later reads its id, context id
                // and schedule.
                Report rep = new Report(rset, 0, "en");
                reports.add(rep);
                rep_names.add(rep.getName());
            }

            // The result set and the statement are closed before addReports, which takes its own
            // connection for the inserts.
            rset.close();
            rset = null;
            pstmt.close();
            pstmt = null;

            // Add all new reports to scheduler
            if (reports.size() > 0)
                addReports(reports);

            stmt = con.createStatement();
            // The delete scan runs after the adds. Each pair is removed from the scheduler inside
            // this loop, and its database rows are deleted after the loop.
            rset = stmt.executeQuery(GET_ALL_REPORTS_FOR_DELETE);
            ArrayList<int[]> repToDelete = new ArrayList<int[]>();
            while (rset.next())
            {
                int repId = rset.getInt(1);
                int ctxId = rset.getInt(2);
                repToDelete.add(new int[] { repId, ctxId });
                String repName = ReportUtil.reportFileName(ctxId, repId);

                ForesightLogger.log(ForesightLogger.CONFIG, "2510080",
                                    "Deleting the following report: " + repName + ".", new Object[] { repName });

                // The in-memory task goes first, so no job for a vanished context remains
                // scheduled while the database rows are being removed.
                removeReportFromScheduler("" + repId, "" + ctxId);
            }
            rset.close();
            rset = null;
            stmt.close();
            stmt = null;

            // Remove from database
            if (!repToDelete.isEmpty())
            {
                // The four statements are prepared once and reused for each pair. Per pair the
                // order is summary values, scheduling row, alerts, roles. Roles match on
                // FSRR_APP_ID, which receives the context id.
                delStmt = con.prepareStatement("DELETE FROM PS_FSRS_REPORT_SCHEDULING WHERE FSRS_FSRP_ID=? and FSRS_CTX_ID=?");
                delStmtAlrts = con.prepareStatement("DELETE FROM PS_FSPA_PULSE_ALERTS WHERE FSPA_REPORT_ID=?");
                delStmtRoles = con.prepareStatement("DELETE FROM PS_FSRR_REPORT_ROLES WHERE FSRR_FSRP_ID=? AND FSRR_APP_ID=?");
                delStmtResults = con.prepareStatement("DELETE FROM PS_FSSV_SUMMARY_VALUES WHERE FSSV_FSRP_ID=? AND FSSV_CTX_ID=?");
                for (int i = 0; i < repToDelete.size(); i++)
                {
                    int[] repids = repToDelete.get(i);
                    delStmtResults.setInt(1, repids[0]);
                    delStmtResults.setInt(2, repids[1]);
                    delStmtResults.executeUpdate();

                    delStmt.setInt(1, repids[0]);
                    delStmt.setInt(2, repids[1]);
                    delStmt.executeUpdate();
                    // If getFullContexID(3) returned "E3", report 12 would give the alert key
                    // "E3_12".
                    String reportFullId = Environments.getEnvironments().getFullContexID(repids[1]) + "_" + repids[0];
                    delStmtAlrts.setString(1, reportFullId);
                    delStmtAlrts.executeUpdate();
                    delStmtRoles.setInt(1, repids[0]);
                    delStmtRoles.setInt(2, repids[1]);
                    delStmtRoles.executeUpdate();
                }
                delStmt.close();
                delStmt = null;
                delStmtAlrts.close();
                delStmtAlrts = null;
                delStmtRoles.close();
                delStmtRoles = null;
                delStmtResults.close();
                delStmtResults = null;
            }
            // The commit covers the deletes made on this connection; the inserts made by
            // addReports used a separate connection.
            con.commit();
            PWUtil.freePWConnection(con);
        }
        catch (Exception exp)
        {
            ForesightLogger.log(exp, ForesightLogger.SEVERE, "2510085",
                                "Encountered an error while checking environment reports.", null);
            if (rset != null)
                rset.close();
            if (stmt != null)
                stmt.close();
            if (delStmt != null)
                delStmt.close();
            if (delStmtAlrts != null)
                delStmtAlrts.close();
            if (delStmtRoles != null)
                delStmtRoles.close();
            if (delStmtResults != null)
                delStmtResults.close();
            if (con != null)
                PWUtil.freePWConnection(con);
            throw exp;
        }
    }

    /**
     * Same shape as GET_ALL_REPORTS_FOR_ADD, but both branches also require FSRP_IS_ORIGINAL='T'.
     * filter1 is spliced into the app-tier branch and filter2 into the 'ALL' branch. Each must
     * begin with "AND" and end with a space; empty strings give the unfiltered query.
     * checkEnvironments passes only fixed text with "?" placeholders.
     */
    public String getAllOriginalReportsForAddQuery(String filter1, String filter2) {
        return "select distinct " + "FSRP_TEMPLATE," + "INAP_ID CTX_ID," + "FSRP_ID,FSRP_NAME,FSRP_SHORT_NAME," + "FSRP_GENERATOR_NAME,FSRP_REPEAT_TYPE, " + "FSRP_DEFAULT_TIME,FSRP_IS_ORIGINAL," + "FSRT_INLL_INIT_CODE,FSRT_INLL_INPR_CODE " + "from PS_FSRP_REPORTS, PS_FSRT_REPORT_APP_TIERS, PS_INAP_APP_TIER " + "WHERE " + "FSRP_IS_ORIGINAL=" + "'T'" + " AND FSRP_ID = FSRT_FSRP_ID " + "AND FSRT_INTE_CODE = INAP_INTE_CODE " + filter1 +
               "AND (FSRT_INLL_INPR_CODE IS NULL OR " + "EXISTS (SELECT 1 FROM PS_INII_INSTANCE_APPTIER, PS_INCE_INSTANCE, PS_INIC_INST_CONNECTION, PS_INLL_INSTALLATION " + "WHERE INII_INAP_ID = INAP_ID AND INII_INCE_ID=INCE_ID AND INCE_DELETED='F' AND INII_DELETED='F' AND INCE_ID = INIC_INCE_ID AND INIC_ENABLED = 'T' " +
               "AND INIC_INLL_ID = INLL_ID AND INLL_INPR_CODE =  FSRT_INLL_INPR_CODE " + "AND (FSRT_INLL_INIT_CODE IS NULL OR INLL_INIT_CODE = FSRT_INLL_INIT_CODE) " + "AND INLL_DELETED='F' AND INLL_ENABLED ='T')) " + "AND NOT EXISTS " + "(select 1 from PS_FSRS_REPORT_SCHEDULING where FSRS_CTX_ID = INAP_ID and FSRS_FSRP_ID = FSRP_ID) " + "UNION " + "select distinct " + "FSRP_TEMPLATE," +
               "INEN_ID CTX_ID," + "FSRP_ID,FSRP_NAME,FSRP_SHORT_NAME," + "FSRP_GENERATOR_NAME,FSRP_REPEAT_TYPE, " + "FSRP_DEFAULT_TIME,FSRP_IS_ORIGINAL," + "FSRT_INLL_INIT_CODE,FSRT_INLL_INPR_CODE " + "from PS_FSRP_REPORTS, PS_FSRT_REPORT_APP_TIERS, PS_INEN_ENVIRONMENT " + "WHERE " + "FSRP_IS_ORIGINAL=" + "'T'" + " AND FSRP_ID = FSRT_FSRP_ID " +
               "AND FSRT_INTE_CODE = 'ALL' " + filter2 + "AND NOT EXISTS " + "(select 1 from PS_FSRS_REPORT_SCHEDULING where FSRS_CTX_ID = INEN_ID and FSRS_FSRP_ID = FSRP_ID) ";
    }

    /**
     * Add given reports to database and scheduler (if need)
     *
     * @param reports
     *            The list of the reports to add
     * @throws Exception
     */
    public void addReports(ArrayList<Report> reports) throws Exception {
        // The log message counts the whole list, including reports with repeat type 7 that get a
        // row but no task.
        int size = reports.size();
        ForesightLogger.log(ForesightLogger.CONFIG, "2510090",
                            "Found " + size + " reports to add during Foresight and Infra synchronization.", new Object[] { new Integer(size) });
        Connection con = null;
        PreparedStatement pstmt = null;
        try
        {
            con = PWUtil.getPWConnection();
            // One prepared insert is reused for every report, with clearParameters between rows.
            pstmt = con.prepareStatement(INSERT_TO_SCHEDULED_TABLE);
            for (int i = 0; i < reports.size(); i++)
            {
                Report rep = reports.get(i);
                Schedule sch = rep.getSchedule();
                int ctx_id = rep.getCtx_id();
                pstmt.setInt(1, rep.getID());
                pstmt.setInt(2, ctx_id);
                PWUtil.setTimestamp(pstmt, 3, null);
                PWUtil.setTimestamp(pstmt, 4, null);
                pstmt.setInt(5, 0);
                pstmt.setString(6, "");
                // report is original
                pstmt.setString(7, "T");
                pstmt.setString(8, ReportScheduler.WAITING);
                // default file exists is false
                pstmt.setString(9, "F");
                int repeatType = sch.getRepeatType();
                Timestamp now = new Timestamp(I3Time.getTime());
                Timestamp nextTime = null;
                int interval = 0;
                // For any repeat type other than 7, the first run is computed from now at 06:00:00
                // with month day and week day 0 and interval 1. For type 7 the next time stays
                // null, the interval stays 0, and the report is stored but never handed to the
                // scheduler.
                if (repeatType != 7)
                {
                    nextTime = ScheduledReportJob.getNextRun(0,
                                                             0, DEFAULT_START_HOUR, DEFAULT_START_MINUTES, DEFAULT_START_SECONDS,
                                                             repeatType, 1, now);
                    interval = 1;
                }
                // A null next time is stored as SQL NULL in column 10.
                if (nextTime == null)
                    pstmt.setNull(10, Types.DATE);
                else
                    PWUtil.setTimestamp(pstmt, 10, new Timestamp(nextTime.getTime()));
                pstmt.setString(11, "F");
                pstmt.setInt(12, interval);
                pstmt.setInt(13, repeatType);
                pstmt.setInt(14, 0);
                pstmt.setInt(15, 0);
                pstmt.setInt(16, DEFAULT_START_HOUR);
                pstmt.setInt(17, DEFAULT_START_MINUTES);
                pstmt.setInt(18, 0); // seconds
                // The start time stored here is the same now that is passed to getNextRun and
                // addReportToScheduler, so the row and the job share one reference time.
                pstmt.setTimestamp(19, now);
                pstmt.executeUpdate();
                pstmt.clearParameters();
                // The task is added only after its row was inserted, and with the same timing
                // values as the row.
                if (repeatType != 7)
                    addReportToScheduler(String.valueOf(rep.getID()), String.valueOf(ctx_id),
                                         0, 0, DEFAULT_START_HOUR, DEFAULT_START_MINUTES,
                                         0, repeatType, interval, now);
            }
            pstmt.close();
            PWUtil.freePWConnection(con);
        }
        catch (Exception exp)
        {
            // On failure, rows already inserted by this loop are not undone here; the exception
            // goes back to checkEnvironments.
            if (pstmt != null)
                pstmt.close();
            if (con != null)
                PWUtil.freePWConnection(con);
            throw exp;
        }
    }

    /**
     * Copies a report old document to a new external document and returns the new report id.
     *
     * @param oldDocName:
     *            The template name (empty for user-defined reports)
     * @param ctxId:
     *            The Environment ID
     * @param newName:
     *            The external name of the new report
     * @param technologies:
     *            Application tiers string
     * @param set:
     *            Report categories string
     * @param docType:
     *            UD(user-defined) or PG (pre-defined)
     * @return The new report id as integer
     * @throws Exception
     */
    public int newReport(String oldDocName, String ctxId, String newName, String technologies, String set, String docType) throws Exception {
        // Same as the seven-argument form with no template report id, so column 8 of the copied
        // row receives null.
        return newReport(oldDocName, ctxId, newName, technologies, set, docType, null);
    }

    /**
     * Copies a report old document to a new external document and returns the new report id.
     *
     * @param oldDocName:
     *            The template name (empty for user-defined reports)
     * @param ctxId:
     *            The Environment ID
     * @param newName:
     *            The external name of the new report
     * @param technologies:
     *            Application tiers string
     * @param set:
     *            Report categories string
     * @param docType:
     *            UD(user-defined) or PG (pre-defined)
     * @param reportId:
     *            The template report ID
     * @return The new report id as integer
     * @throws Exception
     */
    public int newReport(String oldDocName, String ctxId, String newName, String technologies, String set, String docType, String reportId)
    throws Exception {
        // The id is assigned from the sequence inside the try and returned only after a successful
        // commit; a failure rethrows instead of returning it.
        int repId = 0;
        Connection con = null;
        boolean isNew = true;
        Report oldRep = null;
        String categories = set;
        PreparedStatement pstmt = null;
        Statement stmnt = null;
        try
        {
            // A name starting with "NewDoc" means a report without a template. Any other name is
            // looked up in the lister, and isNew becomes false even if that lookup returns null.
            // In that case the blank-report insert is used below while scheduling column 7 still
            // gets "T".
            if (!oldDocName.startsWith("NewDoc"))
            {
                ReportLister rl = new ReportLister("en");
                oldRep = rl.getReport(oldDocName);
                isNew = false;
            }

            con = PWUtil.getPWConnection();
            // Auto-commit is switched off so that the report, parameter-group, tier, category and
            // scheduling inserts either commit together at the end or are rolled back in the
            // catch.
            con.setAutoCommit(false);

            long currentTime = I3Time.getTime();
            SequenceGenerator sg = SequenceGenerator.getGenerator("NEW_ID");
            // The sequence value is cast to int because every table here binds report ids with
            // setInt.
            repId = (int)sg.next();

            // Adding the the new report to the PS_FSRP_REPORTS table
            if (oldRep == null)
            {
                ForesightLogger.log(ForesightLogger.CONFIG, "2510095", "Adding the following user defined report: " + newName, new Object[] { newName });
                pstmt = con.prepareStatement(ADD_NEW_REPORT);
                pstmt.setInt(1, repId);
                pstmt.setString(2, newName);
                pstmt.setString(3, newName);
                pstmt.setString(4, RepGenFactoryManager.getInstance().getUserDefinedReportGenerator());
                PWUtil.setTimestamp(pstmt, 5, new Timestamp(currentTime));
                pstmt.setNull(6, Types.INTEGER);
            }
            else
            {
                ForesightLogger.log(ForesightLogger.CONFIG, "2510100", "Copying the report " + oldDocName + " to " + newName, new Object[] { oldDocName, newName });
                pstmt = con.prepareStatement(ADD_NOT_ORIGINAL_REPORT);
                pstmt.setInt(1, repId);
                pstmt.setString(2, newName);
                pstmt.setString(3, newName);
                pstmt.setString(4, oldRep.getGeneratorName());
                // docType "UD" stores "N" in the sixth column and any other value stores "F". A
                // null docType throws here.
                if (docType.equals("UD"))
                    pstmt.setString(5, "N");
                else
                    pstmt.setString(5, "F");
                PWUtil.setTimestamp(pstmt, 6, new Timestamp(currentTime));
                pstmt.setString(7, oldRep.getRepTemplate());
                // The template report id is stored as text and is null when the six-argument
                // overload was used.
                pstmt.setString(8, reportId);
            }
            pstmt.executeUpdate();
            pstmt.close();

            // Adding needed params for the new report into PS_FSRG_REPORT_PARAM_GROUPS table
            stmnt = con.createStatement();
            // A blank report gets a single parameter group, 'New'. A copy duplicates every group
            // row of the template through insert-select.
            if (oldRep == null)
                stmnt.executeUpdate("insert into PS_FSRG_REPORT_PARAM_GROUPS values(" + repId + ", 'New')");
            else
                stmnt.executeUpdate(
                "insert into PS_FSRG_REPORT_PARAM_GROUPS " +
                "select " + repId + ", FSRG_FSPG_ID from PS_FSRG_REPORT_PARAM_GROUPS where FSRG_FSRP_ID = " + oldRep.getID());

            // Both strings are split on commas. Empty tokens are dropped, and a null string
            // throws.
            String[] cats = parseCategories(categories);
            String[] techs = parseCategories(technologies);
            pstmt = con.prepareStatement(INSERT_REPORT_APP_TIER);
            String inll_code = null;
            String inpr_code = null;
            boolean isCA = false;
            // Once "CA" or "ALL" has been seen, isCA stays true for the rest of the loop and the
            // codes are no longer read from the template. With "CA,X" and a template, both rows
            // get null codes and the first tier is stored as "ALL". With "X,CA" the second row
            // keeps the codes set for "X".
            for (int i = 0; i < techs.length; i++)
            {
                if (techs[i].equalsIgnoreCase("CA") || techs[i].equalsIgnoreCase("ALL"))
                {
                    techs[i] = "ALL";
                    isCA = true;
                }
                if (oldRep != null && !isCA)
                {
                    inll_code = oldRep.getInllCode();
                    inpr_code = oldRep.getInprCode();
                }
                pstmt.setInt(1, repId);
                pstmt.setString(2, techs[i]);
                pstmt.setString(3, inll_code);
                pstmt.setString(4, inpr_code);
                pstmt.executeUpdate();
                pstmt.clearParameters();
            }
            pstmt.close();
            stmnt.close();

            // Adding the categories of the new report
            pstmt = con.prepareStatement(INSERT_REPORT_CATEGORIES);
            for (int i = 0; i < cats.length; i++)
            {
                pstmt.setInt(1, repId);
                // Each category token must be an integer: "1,4" inserts (id,1) and (id,4), while "
                // 4" with a space fails parseInt and rolls back everything.
                pstmt.setInt(2, Integer.parseInt(cats[i]));
                pstmt.executeUpdate();
                pstmt.clearParameters();
            }
            pstmt.close();

            // Adding the new report to the scheduling table
            pstmt = con.prepareStatement(INSERT_TO_SCHEDULED_TABLE);
            // Column 7 is "T" for anything but a "NewDoc" name.
            if (!isNew)
                pstmt.setString(7, "T");
            else
                pstmt.setString(7, "F");
            pstmt.setInt(1, repId);
            pstmt.setInt(2, Integer.parseInt(ctxId));
            // A blank report stores the creation time in both timestamp columns. A "jasper" copy
            // stores nulls through PWUtil. Other copies store the template's last execution time,
            // or explicit NULLs when the template has none.
            if (oldRep == null)
            {
                PWUtil.setTimestamp(pstmt, 3, new Timestamp(currentTime));
                PWUtil.setTimestamp(pstmt, 4, new Timestamp(currentTime));
            }
            else
                if (oldRep.getGeneratorName().equals("jasper"))
                {
                    PWUtil.setTimestamp(pstmt, 3, null);
                    PWUtil.setTimestamp(pstmt, 4, null);
                }
                else
                    if (oldRep.getLast_execution() == null)
                    {
                        pstmt.setNull(3, Types.TIMESTAMP);
                        pstmt.setNull(4, Types.TIMESTAMP);
                    }
                    else
                    {
                        PWUtil.setTimestamp(pstmt, 3, new Timestamp(oldRep.getLast_execution().getTime()));
                        PWUtil.setTimestamp(pstmt, 4, new Timestamp(oldRep.getLast_execution().getTime()));
                    }
            pstmt.setInt(5, 0);
            pstmt.setString(6, "");
            pstmt.setString(8, ReportScheduler.WAITING);
            // Column 9 is "T" for "UD" copies and "F" otherwise.
            if (docType.equals("UD"))
                pstmt.setString(9, "T");
            else
                pstmt.setString(9, "F");
            // No next run, all timing fields 0, the repeat type 0 and a null start time. No task
            // is added here, so the report is not scheduled until its timing is set through
            // updateReportTiming.
            pstmt.setNull(10, Types.DATE);
            pstmt.setString(11, "F");
            pstmt.setInt(12, 0);
            pstmt.setInt(13, 0);
            pstmt.setInt(14, 0);
            pstmt.setInt(15, 0);
            pstmt.setInt(16, 0);
            pstmt.setInt(17, 0);
            pstmt.setInt(18, 0);
            pstmt.setNull(19, Types.TIMESTAMP);
            pstmt.executeUpdate();
            pstmt.close();


            con.commit();
            // ReportLister.initIds is called on both the success and the failure path.
            ReportLister.initIds();
            PWUtil.freePWConnection(con);
        }
        catch (Exception e)
        {
            if (pstmt != null)
                pstmt.close();
            if (stmnt != null)
                stmnt.close();
            if (con != null)
            {
                con.rollback();
                PWUtil.freePWConnection(con);
            }
            ReportLister.initIds();
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2510105", "Encountered an error while adding a new report.", null);
            throw e;
        }
        return repId;
    }

    /**
     * Updates the status of the given report, if it exists - the FSRS_FILE_EXISTS field.
     *
     * @param reportId:
     *            The report ID
     * @param ctxId:
     *            The Environment ID
     * @param status:
     *            The file operation status, e.g. start-copy, end-get
     * @throws Exception
     */
    public void updateReportGetStatus(String reportId, String ctxId, String status)
    throws Exception {
        // The lock is per report and context under the "file" task, so it is independent of the
        // "run" lock used by startJob.
        String repName = ReportUtil.reportFileName(ctxId, reportId);
        Mutex jobMutex = getJobMutex(reportId, ctxId, "file");
        // A "start…" status waits up to 300000 ms, five minutes, for the file lock. On timeout it
        // logs, then, while holding this object's monitor, releases the mutex and acquires it
        // again, taking the lock over from the current holder.
        if (status.startsWith("start"))
        {
            try
            {
                // try to get the lock
                jobMutex.acquire(300000L);
            }
            catch (Semaphore.Timed_out e)
            {
                ForesightLogger.log(ForesightLogger.SEVERE, "2510224", "Unable to acquire lock for report " + repName + ".", new Object[] { repName });
                synchronized (this)
                {
                    jobMutex.release();
                    jobMutex.acquire();
                }
            }
        }
        Connection con = null;
        PreparedStatement pstmt = null;
        try
        {
            // The database is skipped for "start-copy" and for any status ending in "error". Other
            // statuses set the flag to "T", except "end-get", which sets "F". For example,
            // "start-get" locks and writes "T", and "end-get" writes "F" and unlocks.
            if (!(status.equals("start-copy") || status.endsWith("error")))
            {
                con = PWUtil.getPWConnection();
                pstmt = con.prepareStatement(UPDATE_REPORT_FILE_EXISTS);
                String fileExists = "T";
                if (status.equals("end-get"))
                    fileExists = "F";
                pstmt.setString(1, fileExists);
                pstmt.setInt(2, Integer.parseInt(reportId));
                pstmt.setInt(3, Integer.parseInt(ctxId));
                pstmt.executeUpdate();
                pstmt.close();
                PWUtil.freePWConnection(con);
            }
            // Only "end…" statuses release the lock, so every "start…" call must be followed by an
            // "end…" call or a failing call for the same report and context.
            if (status.startsWith("end")) // end - release lock
                jobMutex.release();
        }
        catch (Exception e)
        {
            if (pstmt != null)
                pstmt.close();
            if (con != null)
                PWUtil.freePWConnection(con);
            ForesightLogger.log(e, ForesightLogger.WARN,
                                "2510115",
                                "Unable to update report: %s status.", new Object[] { reportId });
            // Any failure releases the lock, whether or not this call took it.
            jobMutex.release();
            throw e;
        }
    }

    /**
     * Init the system reports in the scheduler.
     *
     * @throws SchedulerException
     */
    private void initReportsInScheduler()
    throws SchedulerException {
        // Runs once from startScheduler. Any exception is wrapped in SchedulerException, which
        // init turns into a failed getInstance.
        Connection con = null;
        Statement stmt = null;
        ResultSet rset = null;
        try
        {
            con = PWUtil.getPWConnection();
            stmt = con.createStatement();
            rset = stmt.executeQuery(GET_REPORTS_FOR_SCHEDULING);
            while (rset.next())
            {
                int i = 0;
                // The pre-increment counter walks the columns of GET_REPORTS_FOR_SCHEDULING from 1
                // to 10 in declaration order.
                int repId = rset.getInt(++i);
                int ctxId = rset.getInt(++i);
                int interval = rset.getInt(++i);
                int timeUnits = rset.getInt(++i);
                int monthDay = rset.getInt(++i);
                int weekDay = rset.getInt(++i);
                int hour = rset.getInt(++i);
                int mintues = rset.getInt(++i);
                int seconds = rset.getInt(++i);
                Timestamp startDate = rset.getTimestamp(++i);
                // Rows with time units 7 are left out, just as addReports leaves them out.
                // addReportToScheduler logs its own failures, so one bad row does not stop the
                // loop.
                if (timeUnits != 7)
                    addReportToScheduler("" + repId, "" + ctxId, monthDay, weekDay, hour, mintues, seconds, timeUnits, interval, startDate);
            }
            rset.close();
            rset = null;
            stmt.close();
            stmt = null;
            con.commit();
            PWUtil.freePWConnection(con);
        }
        catch (Exception ex)
        {
            throw new SchedulerException("Error could not retrieve events from events table", ex);
        }
    }

    /**
     * Adds the given report to the scheduler
     */
    private void addReportToScheduler(String reportId, String ctxId, int monthDay, int weekDay,
                                      int hour, int minutes, int seconds, int timeUnits, int interval, Timestamp startDate)
    throws SchedulerException {
        // Lazy creation covers calls made before startScheduler, such as the adds run by
        // checkEnvironments during init.
        if (m_mtsManager == null) {
            m_mtsManager = new MTSManager(getMaxThreads());
        }
        ScheduledReportJob task = null;
        String key = reportId + " " + ctxId;
        try {
            // For a key already in the map, the existing task is resumed and the timing values
            // passed in are ignored; updateReportTiming changes an existing task through
            // setScheduledReportJob instead.
            if (m_tasksList.containsKey(key)) {
                m_mtsManager.resume(key);
            } else {
                task = new ScheduledReportJob(reportId, ctxId, monthDay, weekDay, hour, minutes, seconds, timeUnits, interval, startDate);
                m_mtsManager.addTask(key, task);
                m_tasksList.put(key, task);
            }
        } catch (Exception e) {
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2510180",
            "Unable to schedule report: " + key, new Object[] {reportId, ctxId} );
        }
    }

    /**
     * Removes a report from scheduler, tables and filesystem.
     *
     * @param reportId:
     *            The report ID
     * @param ctxId:
     *            The Environmet ID
     * @throws Exception
     */
    public void removeReport(String reportId, String ctxId)
    throws Exception {
        // The null check only logs; the method carries on with the same values.
        if (reportId == null || ctxId == null)
            ForesightLogger.log(ForesightLogger.CONFIG, "2510120",
                                "Error trying to remove report with id " + reportId + " and context id " + ctxId + ".", new Object[] { reportId, ctxId });
        String repName = ReportUtil.reportFileName(ctxId, reportId);
        ForesightLogger.log(ForesightLogger.CONFIG, "2520016", "Deleting the following report: " + repName + ".", new Object[] { repName });
        // Remove from scheduler
        removeReportFromScheduler(reportId, ctxId);
        Connection con = null;
        PreparedStatement pstmt = null;
        try
        {
            // Delete report from filesystem
            RepGenFactoryManager.getInstance().getFactory(reportId).deleteReport(repName);
            con = PWUtil.getPWConnection();
            // Delete report from scheduling table
            pstmt = con.prepareStatement(DELETE_SINGLE_REPORT_FROM_SCHEDULE);
            // The context id is bound first, matching the parameter order of
            // DELETE_SINGLE_REPORT_FROM_SCHEDULE.
            pstmt.setInt(1, Integer.parseInt(ctxId));
            pstmt.setInt(2, Integer.parseInt(reportId));
            pstmt.executeUpdate();
            pstmt.close();
            // Same "fullContextId_reportId" key as the alert deletes in checkEnvironments.
            String reportFullId = Environments.getEnvironments().getFullContexID(Integer.parseInt(ctxId)) + "_" + reportId;
            pstmt = con.prepareStatement(DELETE_SINGLE_REPORT_FROM_ALERTS);
            pstmt.setString(1, reportFullId);
            pstmt.executeUpdate();
            pstmt.close();
            // Delete from application tiers table
            pstmt = con.prepareStatement(DELETE_REPORT_APP_TIERS);
            pstmt.setInt(1, Integer.parseInt(reportId));
            pstmt.executeUpdate();
            pstmt.close();
            // Delete from categories table
            pstmt = con.prepareStatement(DELETE_REPORT_CATEGORIES);
            pstmt.setInt(1, Integer.parseInt(reportId));
            pstmt.executeUpdate();
            pstmt.close();
            // Delete the report from reports table
            pstmt = con.prepareStatement(DELETE_REPORT);
            pstmt.setInt(1, Integer.parseInt(reportId));
            pstmt.executeUpdate();
            pstmt.close();
            PWUtil.freePWConnection(con);
        }
        catch (Exception e)
        {
            if (pstmt != null)
                pstmt.close();
            if (con != null)
                try {
                    PWUtil.freePWConnection(con);
                }
                catch (Exception exp) {
                    ForesightLogger.log(exp, ForesightLogger.SEVERE, "2510130",
                                        "Cannot free a PMDB connection.", null);
                }
            ForesightLogger.log(e, ForesightLogger.CONFIG, "2510135",
                                "Encountered an error while trying to remove the following report: " + repName, new Object[] { repName });
            throw e;
        }
    }

    /**
     * Removes the given report from the scheduler.
     *
     * @param reportId:
     *            The report ID
     * @param ctxId:
     *            The Environment ID
     */
    public void removeReportFromScheduler(String reportId, String ctxId)
    throws Exception {
        // Nothing happens for an unknown key. If terminate throws IllegalMTSOperationException,
        // the entry stays in the map and the error is only logged.
        String key = reportId + " " + ctxId;
        try {
            if (m_tasksList.containsKey(key))
            {
                m_mtsManager.terminate(key);
                m_tasksList.remove(key);
            }
        } catch (IllegalMTSOperationException e) {
            ForesightLogger.log(ForesightLogger.CONFIG, "2510120",
                                "Unable to remove report with ID " + reportId +
                                " and environment ID " + ctxId, new Object[] { reportId, ctxId });
        }
    }

    /**
     * Finds the given report and returns a Report object (or null in case of no such report).
     *
     * @param reportId:
     *            The report ID
     * @param ctxId:
     *            The Environment ID
     * @return The report
     */
    public Report findReport(String reportId, String ctxId, String lang)
    {
        // Returns null both when no row matches and when any error occurs; errors are logged, not
        // thrown.
        Report result = null;
        Connection con = null;
        PreparedStatement pstmt = null;
        try
        {
            con = PWUtil.getPWConnection();
            pstmt = con.prepareStatement(ReportLister.FIND_REPORT);
            // FIND_REPORT takes the report id first and the context id second.
            pstmt.setInt(1, Integer.parseInt(reportId));
            pstmt.setInt(2, Integer.parseInt(ctxId));
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                Report rep = new Report(rs, lang);
                result = rep;
            }
            rs.close();
            pstmt.close();
            PWUtil.freePWConnection(con);
        }
        catch (Exception e)
        {
            String repName = ReportUtil.reportFileName(ctxId, reportId);
            try
            {
                if (pstmt != null)
                    pstmt.close();
                if (con != null)
                    PWUtil.freePWConnection(con);
            }
            catch (Exception exp)
            {
                ForesightLogger.log(exp, ForesightLogger.SEVERE, "2510130", "Cannot free a PMDB connection.", null);
            }
            ForesightLogger.log(e, ForesightLogger.CONFIG, "2510140", "Encountered an error while looking for the following report: " + repName,
                                new Object[] { repName });
        }
        return result;
    }

    /**
     * Gets the expected next run of the given report.
     *
     * @param reportId
     * @param ctxId
     * @return The next estimated run as timestamp value
     */
    public Timestamp getJobNextTime(String reportId, String ctxId) {
        // Looks the job up by the same key as m_tasksList and returns null for unknown reports.
        // updateJobLastTime treats a result of Long.MAX_VALUE as "no next run".
        String key = reportId + " " + ctxId;
        ScheduledReportJob task = m_tasksList.get(key);
        if (task == null)
            return null;
        Timestamp nextRun = new Timestamp(task.nextScheduleTime());
        return nextRun;
    }

    /**
     * Update all time values of the report in db and scheduler
     */
    public void updateReportTiming(Report rep, String ctxId) {
        Connection con = null;
        PreparedStatement pstmt = null;
        // Errors are logged and never thrown. If anything fails before the update, the in-memory
        // task may already hold the new timing while the row keeps the old one.
        String repId = rep.getId();
        try {
            Schedule sch = rep.getSchedule();
            int repeatType = sch.getRepeatType();
            int monthday = 0;
            int weekday = 0;
            int hour = 0;
            int min = 0;
            int seconds = 0;
            int interval = 0; // stays 0 if the report never repeats
            if (repeatType != 7) {
                interval = 1; // default
                Timestamp now = new Timestamp(I3Time.getTime());
                // A start time in the past is moved to now, which also changes the Schedule object
                // the caller passed in.
                if (sch.getRepeatStartTime().before(now))
                    sch.setRepeatStartTime(now);
                monthday = Integer.parseInt(sch.getMonthday());
                weekday = Integer.parseInt(sch.getWeekday());
                seconds = Integer.parseInt(sch.getSeconds());
                // Repeat type 1 reads minutes from getMinutes and leaves the hour at 0; every
                // other repeating type reads getHour and getMin. Type 1 with minutes "15"
                // therefore gives hour 0 and minute 15.
                if (repeatType == 1) {
                    min = Integer.parseInt(sch.getMinutes());
                } else {
                    hour = Integer.parseInt(sch.getHour());
                    min = Integer.parseInt(sch.getMin());
                }
            }
            // For repeat type 7 all timing fields stay 0 and the interval stays 0, yet a task is
            // still added below when none exists, unlike in addReports and initReportsInScheduler.
            Timestamp repeatStartTime = sch.getRepeatStartTime();
            String key = repId + " " + ctxId;
            ScheduledReportJob task = m_tasksList.get(key);
            if (task != null) {
                task.setScheduledReportJob(repId, ctxId, monthday, weekday, hour, min, seconds, repeatType, interval, repeatStartTime);
                // An existing task is changed in place and then rescheduled, so its next run
                // reflects the new values before it is read below.
                m_mtsManager.reschedule( key );
            } else {
                addReportToScheduler(repId, ctxId, monthday, weekday, hour, min, seconds, repeatType, interval, repeatStartTime);
            }
            con = PWUtil.getPWConnection();
            pstmt = con.prepareStatement(UPDATE_NEXT_EXECUTION_TIME);
            int i = 0;

            // The task is read again from the map because addReportToScheduler may have just
            // created it. If that add failed, the entry is missing and the next line throws, which
            // the final catch logs, leaving the row unchanged.
            task = m_tasksList.get(key);
            Timestamp nextTime = task.getScheduledRun();
            if (nextTime != null) {
                PWUtil.setTimestamp(pstmt, ++i, nextTime);
            } else {
                pstmt.setNull(++i, Types.TIMESTAMP);
            }

            // The order here must match the SET list of UPDATE_NEXT_EXECUTION_TIME, followed by
            // the report id and the context id in the WHERE clause.
            pstmt.setInt(++i, interval);
            pstmt.setInt(++i, repeatType);
            pstmt.setInt(++i, monthday);
            pstmt.setInt(++i, weekday);
            pstmt.setInt(++i, hour);
            pstmt.setInt(++i, min);
            pstmt.setInt(++i, seconds);
            PWUtil.setTimestamp(pstmt, ++i, repeatStartTime);
            pstmt.setInt(++i, Integer.parseInt(repId));
            pstmt.setInt(++i, Integer.parseInt(ctxId));
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
            PWUtil.freePWConnection(con);
            con = null;
        }
        catch (SQLException e)
        {
            ForesightLogger.log(e, ForesightLogger.CONFIG, "2510150",
                                "Encountered an error while updating report execution time.", null);
        }
        catch (ConnectionPoolException e)
        {
            ForesightLogger.log(e, ForesightLogger.CONFIG,
                                "2510150", "Encountered an error while updating report execution time.",
                                null);
        }
        catch (Exception e)
        {
            ForesightLogger.log(e, ForesightLogger.CONFIG,
                                "2510150", "Encountered an error while updating report execution time.",
                                null);
        }
        // On success both variables were set to null above, so this only closes what an exception
        // left open.
        try
        {
            if (pstmt != null)
                pstmt.close();
            if (con != null)
                PWUtil.freePWConnection(con);
        }
        catch (Exception exp) {
            ForesightLogger.log(exp, ForesightLogger.INFO, "2510130",
                                "Can't free connection in updateReportTiming:", null);
        }
    }

    /**
     * Update the last execution date and result and release the lock
     *
     * @param repId
     * @param ctxId
     * @param exec_result
     * @param error_message
     * @param startTime
     */
    public synchronized void updateJobLastTime(String repId, String ctxId, int exec_result, String error_message, long startTime) {
        Mutex jobMutex = getJobMutex(repId, ctxId, "run");
        // Single quotes become spaces before storing; for example "can't read" becomes "can t
        // read".
        if (error_message != null && error_message.indexOf("'") > 0)
            error_message = error_message.replace('\'', ' ');
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = PWUtil.getPWConnection();
            pstmt = con.prepareStatement(UPDATE_TO_SCHEDULED_TABLE);
            long currentMillis = I3Time.getTime();
            PWUtil.setTimestamp(pstmt, 1, new Timestamp(startTime));
            PWUtil.setTimestamp(pstmt, 2, new Timestamp(currentMillis));
            pstmt.setInt(3, exec_result);
            pstmt.setString(4, error_message);
            pstmt.setString(5, ReportScheduler.WAITING);
            // The next run is taken from the in-memory job, not from the table. It is written only
            // if it lies after now; otherwise column 6 is set to NULL.
            Timestamp nextTime = getJobNextTime(repId, ctxId);
            if (nextTime != null && nextTime.getTime() == Long.MAX_VALUE)
                nextTime = null;
            Timestamp now = new Timestamp(currentMillis);
            if (nextTime != null && nextTime.after(now)) {
                PWUtil.setTimestamp(pstmt, 6, nextTime);
            } else {
                pstmt.setNull(6, Types.DATE);
            }
            pstmt.setInt(7, Integer.parseInt(repId));
            pstmt.setInt(8, Integer.parseInt(ctxId));

            // no row is updated when the last execution result is no longer 0
            int result_count = pstmt.executeUpdate();
            pstmt.close();
            // This runs whether or not the first update matched, so the stored start time is
            // cleared after every run.
            pstmt = con.prepareStatement(UPDATE_TO_SCHEDULED_TABLE_START_TIME);
            pstmt.setNull(1, Types.DATE);
            pstmt.setInt(2, Integer.parseInt(repId));
            pstmt.setInt(3, Integer.parseInt(ctxId));
            pstmt.executeUpdate();
            pstmt.close();
            // When the result-id guard matched nothing, the times, the WAITING state and the next
            // run are still written. Here the next run is not compared with now, and the result
            // columns keep their values.
            if (result_count==0) {
                pstmt = con.prepareStatement(UPDATE_TO_SCHEDULED_TABLE_TIME);
                PWUtil.setTimestamp(pstmt, 1, new Timestamp(startTime));
                PWUtil.setTimestamp(pstmt, 2, new Timestamp(currentMillis));
                pstmt.setString(3, ReportScheduler.WAITING);
                nextTime = getJobNextTime(repId, ctxId);
                if (nextTime != null && nextTime.getTime() == Long.MAX_VALUE)
                    nextTime = null;
                if (nextTime != null) {
                    PWUtil.setTimestamp(pstmt, 4,  new Timestamp(nextTime.getTime()));
                } else {
                    pstmt.setNull(4, Types.DATE);
                }
                pstmt.setInt(5, Integer.parseInt(repId));
                pstmt.setInt(6, Integer.parseInt(ctxId));
                pstmt.executeUpdate();
                pstmt.close();
            }

            pstmt = null;
            PWUtil.freePWConnection(con);
            con = null;
        }
        catch (SQLException e) {
            try {
                if (pstmt != null)
                    pstmt.close();

                PWUtil.freePWConnection(con);
            }
            catch (Exception exp) {
                ForesightLogger.log(e, ForesightLogger.SEVERE, "2510130",
                                    "Cannot free a PMDB connection.", null);
            }
            ForesightLogger.log(e, ForesightLogger.CONFIG, "2510150",
                                "Encountered an error while updating report execution time.", null);

        }
        catch (ConnectionPoolException e) {
            try {
                if (pstmt != null)
                    pstmt.close();
                if (con != null)
                    PWUtil.freePWConnection(con);
            }
            catch (Exception exp) {
                ForesightLogger.log(e, ForesightLogger.SEVERE, "2510130",
                                    "Cannot free a PMDB connection.", null);
            }
            ForesightLogger.log(e, ForesightLogger.CONFIG, "2510150",
                                "Encountered an error while updating report execution time.", null);

        } finally {
           // The run mutex is released on every path, success or failure, so each completed run
           // started through startJob frees its lock here.
           try {
                if (pstmt != null)
                    pstmt.close();
                if (con != null)
                    PWUtil.freePWConnection(con);
                jobMutex.release();
            }
            catch (Exception e) {
                ForesightLogger.log(e, ForesightLogger.CONFIG, "2510160",
                                    "Failed to release a mutex semaphore.", null);
            }
        }

    }


    /**
     * Update the status to running and the is empty field and get the lock
     */
    public boolean startJob(String jobId, String ctxId) {
        // acquire(0L) does not wait: if another run of this report and context holds the "run"
        // lock, false is returned at once and nothing is written.
        Mutex jobMutex = getJobMutex(jobId, ctxId, "run");
        try {
            // try to get the lock
            if (!jobMutex.acquire(0L)) {
                return false;
            }
        }
        catch (InterruptedException ie) {
            return false;
        }
        Connection con = null;
        PreparedStatement pstmt = null;
        try {
            con = PWUtil.getPWConnection();
            pstmt = con.prepareStatement(UPDATE_STATUS_TO_SCHEDULED_TABLE);
            pstmt.setString(1, ReportScheduler.RUNNING);
            pstmt.setInt(2, Integer.parseInt(jobId));
            // The report id fills both the FSRS_IS_EMPTY subquery and the WHERE clause; the
            // context id comes last.
            pstmt.setInt(3, Integer.parseInt(jobId));
            pstmt.setInt(4, Integer.parseInt(ctxId));
            pstmt.executeUpdate();
            pstmt.close();
            PWUtil.freePWConnection(con);
        }
        catch (SQLException e) {
            try {
                if (pstmt != null)
                    pstmt.close();
                PWUtil.freePWConnection(con);
            }
            catch (Exception exp) {
                ForesightLogger.log(e, ForesightLogger.SEVERE, "2510130",
                                    "Cannot free a PMDB connection.", null);
            }
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2510165",
                                "Failed to start report execution.", null);
            // After a database failure the lock taken above is given back, so a later attempt can
            // start.
            jobMutex.release();
            return false;

        }
        catch (ConnectionPoolException e) {
            try {
                if (pstmt != null)
                    pstmt.close();
                if (con != null)
                    PWUtil.freePWConnection(con);
            }
            catch (Exception exp) {
                ForesightLogger.log(e, ForesightLogger.SEVERE, "2510130",
                                    "Cannot free a PMDB connection.", null);
            }
            ForesightLogger.log(e, ForesightLogger.SEVERE, "2510165",
                                "Failed to start report execution", null);

            jobMutex.release();
            return false;
        }
        // True is returned only when the status update succeeded. On failure the lock is
        // released in the catch blocks above and false is returned.
        return true;
    }

    /**
     * Loads the report through findReport, then overlays the scheduling row onto its Schedule.
     * Returns null when the report is missing or any step fails.
     */
    public Report getReportTiming(String repId, String ctxId, String lang) {
        try {
            Report rep = findReport(repId, ctxId, lang);
            if (rep == null) {
                return null;
            }
            Schedule sch = rep.getSchedule();
            // The offset is converted from seconds to milliseconds; for example, 7200 seconds
            // become 7,200,000 ms.
            long i3timeoffset = I3Time.getOffsetSeconds() * 1000;

            Connection con = null;
            PreparedStatement pstmt = null;
            ResultSet rset = null;

            con = PWUtil.getPWConnection();
            pstmt = con.prepareStatement(GET_SCHEDULING_OF_REPORT);
            pstmt.setInt(1, Integer.parseInt(repId));
            pstmt.setInt(2, Integer.parseInt(ctxId));
            rset = pstmt.executeQuery();

            while (rset.next())
            {
                int i = 0;
                Timestamp nextFireTime = rset.getTimestamp(++i);

                Timestamp now = new Timestamp(I3Time.getTime());
                // Only a future next run is shifted by the offset before being shown. A null or
                // past next run is replaced by the current time, with no offset applied.
                if (nextFireTime != null && nextFireTime.getTime() >= now.getTime()) {
                    // This changes the Timestamp object returned by the result set in place.
                    nextFireTime.setTime(nextFireTime.getTime() + i3timeoffset);
                    sch.setDefaultTime(nextFireTime);
                } else {
                    sch.setDefaultTime(now);
                }

                int timeUnits = rset.getInt(++i);
                String monthDay = rset.getString(++i);
                String weekDay = rset.getString(++i);
                Timestamp startDate = rset.getTimestamp(++i);
                // A missing start date becomes now, and the same value is used as both the repeat
                // start and the repeat end.
                if (startDate == null)
                    startDate = new Timestamp(I3Time.getTime());
                sch.setRepeatStartTime(startDate);
                sch.setRepeatEndTime(startDate);
                sch.setRepeatType(timeUnits);
                sch.setMonthday(monthDay);
                sch.setWeekday(weekDay);
            }
            rset.close();
            rset = null;
            pstmt.close();
            PWUtil.freePWConnection(con);
            return rep;
        }
        catch (Exception e) {
            ForesightLogger.log(e, ForesightLogger.SEVERE, "-1",
                                "Error in getReportTiming.", null);
            return null;
        }
    }

    /**
     * Parses a comma delimited parameter string to a string array.
     *
     * @param categories
     *            the comma delimited string
     * @return the string array
     */
    public String[] parseCategories(String categories) {
        // StringTokenizer skips empty tokens and does not trim, so "1,,3" gives ["1","3"], ""
        // gives an empty array, and "1, 3" keeps " 3" with its space.
        StringTokenizer st = new StringTokenizer(categories, ",");
        ArrayList<String> elems = new ArrayList<String>();
        while (st.hasMoreTokens())
            elems.add(st.nextToken());
        String[] result = new String[elems.size()];
        for (int i = 0; i < elems.size(); i++)
            result[i] = elems.get(i);
        return result;
    }

    public String[] parseCategories(String categories, int add) {
        // Appends the number as one more token: "1,3" with 5 gives ["1","3","5"], and "" with 5
        // gives ["5"]. A null string throws.
        if (categories.length() > 0)
            return parseCategories(categories + "," + add);
        else
            return parseCategories("" + add); // no categories given

    }

    /**
     * The method holds both this object's monitor and the map's monitor, so two threads asking for
     * the same key always get the same Mutex instance.
     */
    private synchronized Mutex getJobMutex(String jobId, String ctxId, String task) {
        synchronized (semaphores) {
            // The parts are joined with a single space, for example "run" + "12" + "3" gives
            // "run 12 3".
            String key = task + " " + jobId + " " + ctxId;
            if (semaphores.containsKey(key))
                return semaphores.get(key);
            Mutex new_M = new Mutex();
            semaphores.put(key, new_M);
            return new_M;
        }

    }


    /**
     * The body is empty, so running the class directly does nothing.
     */
    public static void main(String[] args)
    throws Exception
    {
    }


}
