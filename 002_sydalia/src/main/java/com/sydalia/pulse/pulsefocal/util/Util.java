/*
 * Holds the pulse focal component's process-wide settings in static fields, together with the
 * helpers built around them. pulseInit waits until the infrastructure focal point answers, then
 * reads each setting from the registry through getParam and getExternalParam, falls back to the
 * DEFAULT_ constants, and stores the results in public static fields. The send-and-receive methods
 * wrap ClientRequestor calls to points, focals, infrastructure servers and host:port pairs;
 * readDataStream and readData turn the replies into strings. A tracking log rotates over numbered
 * files and keeps its position in a small binary status file, while dbaLog appends statements to
 * from_dba.sql. pulseInit has to finish before the fields reflect the registry, and
 * pulseInitDbaLog has to run before dbaLog.
 */
package com.sydalia.pulse.pulsefocal.util;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.pulse.pulsefocal.control.StopFocal;
import com.sydalia.pulse.pulsefocal.snmp.PulseSnmpConfig;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.registry.RegistryUtils;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import www.microsoft.com.EnterpriseManagement.Mom.Connector.V2.Severity;

/**
 * Every member is static except getNewLine, breakLine, readData and copyFile, which need an
 * instance. All static fields therefore form a single configuration shared by the whole process,
 * and pulseInit fills most of it from the registry.
 */
public class Util {
    // Inter focal Flow
    public final static String PULSE_FOCAL_MSGCODE = "pu-focal";
    /**
     * Each message code pairs with one send helper: PULSE_FOCAL_MSGCODE is used by
     * sendAndRecieveFocalStream, PULSE_POINT_MSGCODE by sendAndRecievePoint, and PROGRAM_MSGCODE
     * by sendAndRecieveInfraServer.
     */
    public final static String PULSE_POINT_MSGCODE = "pu-point";
    public final static String PROGRAM_MSGCODE = "pu-program";
    /**
     * Numeric status codes from 0 to 5, each a distinct value, so callers can compare a status
     * against exactly one of them.
     */
    static public int STATUS_OK = 1;
    static public int STATUS_ERROR = 0;
    public static int STATUS_STOP = 2;
    public static int STATUS_INSTALL = 3;
    static public int STATUS_END_INSTALL = 4;
    public static int STATUS_ERROR_CONNECTION = 5;

    protected static final int PASSWD_MIN = 6;
    protected static final int PASSWD_LEN = 1024;
    protected static final int ENCRYP_LEN = 1024;
    protected static final int ENCRYPT_1 = 149;
    protected static final int ENCRYPT_2 = 89;
    /**
     * getParam and setParam put PULSE_FOCAL_REGISTRY_PATH in front of their path; the external
     * variants take full paths such as MAIL_REGISTRY_PATH, which are built from
     * ALERTS_REGISTRY_PATH.
     */
    public static final String ALERTS_REGISTRY_PATH = "registry/products/alerts/";
    public static final String PULSE_FOCAL_REGISTRY_PATH = "registry/products/alerts/pulsefocal/";
    public static final String MAIL_REGISTRY_PATH = ALERTS_REGISTRY_PATH + "mail/";
    public static final String SNMP_REGISTRY_PATH = ALERTS_REGISTRY_PATH + "snmp/";
    /**
     * Passed to each RegistryRequestBuilder that getParam and getExternalPath create. The path is
     * relative, so it resolves against the process working directory.
     */
    private static final String TMP_REG_FILE = "./products/pulse/pulsefocal/log/registry_get.xml";
    /**
     * The id under which a registry get is sent. getParam and getExternalPath only accept a reply
     * whose "id" attribute equals this value.
     */
    private static final int REGISTRY_REQUEST = 2;

    /**
     * Stream to from_dba.sql. It stays null until pulseInitDbaLog opens it, and dbaLog writes to
     * it.
     */
    private static FileOutputStream installStream = null;
    /**
     * TrackingStream is the tracking log file currently open. TrackingStatus is reopened on each
     * access to pulse_status_tracking.txt, which stores two ints: the file number and the record
     * count.
     */
    private static FileOutputStream TrackingStream;
    private static RandomAccessFile TrackingStatus;

    /**
     * RecordCounter counts records in the current tracking file and restarts at 0 once it reaches
     * TotalRecord. StatusFileCounter is the 1-based number of the current file and wraps after
     * TotalStatusFile.
     */
    private static int RecordCounter = 0;
    private static int TotalRecord = 0;
    private static int StatusFileCounter = 0;
    private static int TotalStatusFile = 0;
    //Tracking parsing params, initialized in getTrackingInitParam
    public static char trackItemNamesDelimiter;
    /**
     * Set from the first character of a registry value by getTrackingInitParam. An empty value
     * becomes a space.
     */
    public static char trackDynamicParamBlankReplacer;

    /**
     * Public "|" delimiter kept separate from the private DELIMITER, which is also "|".
     */
    public static String trackDELIMITER = "|";

    /**
     * Directory prefix for the tracking files, ending in a separator or empty. pulseInit sets it
     * only when tracking is enabled, before it calls getTrackingInitParam.
     */
    private static String LogsPath;
    /**
     * When getTrackingFile closes a tracking file it writes EOF_REC + DELIMITER + Now(0), which
     * gives a last line of the form "3|<time>".
     */
    private static final String EOF_REC = "3";
    // # define delimiter
    private static final String DELIMITER = "|";

    /**
     * GetMessage looks up texts in this table and returns "" for any id it does not contain.
     */
    public static Hashtable<String, String> PulseMessage = new Hashtable<String, String>();

    protected static File PulseInfFile;

    // Communication timeout for every i3 collector communication request
    // 40 seconds is the default value
    public static final int DEFAULT_COMM_TIMEOUT = 40000;
    /**
     * Milliseconds. Applied to every ClientRequestor and MetaDataBuilder built here; pulseInit
     * reloads it from general/communication-timeout.
     */
    public static int communicationTimeout = DEFAULT_COMM_TIMEOUT;

    // Connection pool type - defines the way in which the collector dedicated thread
    // gather i3 information
    public static final String HSQL_CONNPOOL = "hsql";
    /**
     * The two pool types understood by queryI3InstallationDB. i3ConnectionPollType holds the one
     * used by default, and a call can override it explicitly.
     */
    public static final String PW_CONNPOOL = "pw";

    /**
     * oldSNMPStyle is true only when snmp/trap/oldTrapStyle reads "yes" in any case.
     * multipleExcludeAsIsDelimiter comes from general/multiple-column-exclude-delimiter.
     */
    public static boolean oldSNMPStyle = false;
    public static String i3ConnectionPollType = PW_CONNPOOL;
    public static String multipleExcludeAsIsDelimiter = "@@";

    /**
     * Defines the action manager queue size.
     */
    public static final int DEFAULT_ACTION_MANAGER_MTQ_MAX_ELEMENTS = 1000;
    public static int actionManagerMTQmaxElements = DEFAULT_ACTION_MANAGER_MTQ_MAX_ELEMENTS;

    /**
     * Defines the action manager thread number.
     */
    public static final int DEFAULT_ACTION_MANAGER_URGENT_THREADS_NUMBER = 1;
    public static int action_manager_urgent_threads_number = DEFAULT_ACTION_MANAGER_URGENT_THREADS_NUMBER;

    public static final int DEFAULT_ACTION_MANAGER_REGULAR_THREADS_NUMBER = 2;
    public static int action_manager_regular_threads_number = DEFAULT_ACTION_MANAGER_REGULAR_THREADS_NUMBER;

    /**
     * Defines the action manager bulk size.
     */
    public static final int DEFAULT_ACTION_MANAGER_REGULAR_BULK_SIZE = 1;
    public static final int DEFAULT_ACTION_MANAGER_URGENT_BULK_SIZE = 1;
    public static int action_manager_regular_bulk_size = DEFAULT_ACTION_MANAGER_REGULAR_BULK_SIZE;
    /**
     * Bulk sizes of 1 by default, so each element forms its own bulk unless the registry says
     * otherwise.
     */
    public static int action_manager_urgent_bulk_size = DEFAULT_ACTION_MANAGER_URGENT_BULK_SIZE;

    /**
     * Defines the action manager bulk timeout.
     */
    public static final long DEFAULT_ACTION_MANAGER_REGULAR_BULK_TIMEOUT = Long.MAX_VALUE;
    public static final long DEFAULT_ACTION_MANAGER_URGENT_BULK_TIMEOUT = Long.MAX_VALUE;
    /**
     * The Long.MAX_VALUE defaults go through String.valueOf and Long.parseLong in pulseInit, so a
     * missing registry entry gives back the same value.
     */
    public static long action_manager_regular_bulk_timeout = DEFAULT_ACTION_MANAGER_REGULAR_BULK_TIMEOUT;
    public static long action_manager_urgent_bulk_timeout = DEFAULT_ACTION_MANAGER_URGENT_BULK_TIMEOUT;


    /**
     * defines the number of retries of the action manager
     */
    public static final int DEFAULT_ACTION_MANAGER_NUMBER_OF_RETRIES = 2;
    public static int actionManagerNumberOfRetries = DEFAULT_ACTION_MANAGER_NUMBER_OF_RETRIES;


    /**
     * defines the length limit of the arguments passed to a program
     */
    public static final int DEFAULT_ACTION_MANAGER_PROGRAM_LENGTH_LIMIT = 900;
    public static int actionManagerProgramLengthLimit = DEFAULT_ACTION_MANAGER_PROGRAM_LENGTH_LIMIT;

    /**
     * defines the delimiter in which to split multiple configuration items
     * passed to a program
     */
    public static final String DEFAULT_ITEMS_DELIMITER_FOR_PROGRAM = "_";
    public static String itemsDelimiterForProgram = DEFAULT_ITEMS_DELIMITER_FOR_PROGRAM;

    /**
     * Defines the reports handler queue size.
     */
    public static final int DEFAULT_REPORTS_HANDLER_MTQ_MAX_ELEMENTS = 10000;
    public static int reportsHandlerMTQmaxElements = DEFAULT_REPORTS_HANDLER_MTQ_MAX_ELEMENTS;

    /**
     * Defines the reports handler thread number.
     */
    public static final int DEFAULT_REPORTS_HANDLER_URGENT_THREADS_NUMBER = 1;
    public static int reportsHandler_urgent_threads_number = DEFAULT_REPORTS_HANDLER_URGENT_THREADS_NUMBER;
    public static final int DEFAULT_REPORTS_HANDLER_REGULAR_THREADS_NUMBER = 2;
    public static int reportsHandler_regular_threads_number = DEFAULT_REPORTS_HANDLER_REGULAR_THREADS_NUMBER;

    public static final int DEFAULT_REPORTS_HANDLER_REGULAR_BULK_SIZE = 100;
    public static final int DEFAULT_REPORTS_HANDLER_URGENT_BULK_SIZE = 1;
    public static int reportsHandler_regular_bulk_size = DEFAULT_REPORTS_HANDLER_REGULAR_BULK_SIZE;
    public static int reportsHandler_urgent_bulk_size = DEFAULT_REPORTS_HANDLER_URGENT_BULK_SIZE;

    /**
     * Milliseconds: regular bulks time out after 60000 (one minute) and urgent bulks after 5000
     * (five seconds).
     */
    public static final long DEFAULT_REPORTS_HANDLER_REGULAR_BULK_TIMEOUT = 60000L;
    public static long reportsHandler_regular_bulk_timeout = DEFAULT_REPORTS_HANDLER_REGULAR_BULK_TIMEOUT;
    public static final long DEFAULT_REPORTS_HANDLER_URGENT_BULK_TIMEOUT = 5000L;
    public static long reportsHandler_urgent_bulk_timeout = DEFAULT_REPORTS_HANDLER_URGENT_BULK_TIMEOUT;

    /**
     * defines the number of retries of the reports handler
     */
    public static final int DEFAULT_REPORTS_HANDLER_NUMBER_OF_RETRIES = 2;
    public static int reportsHandlerNumberOfRetries = DEFAULT_REPORTS_HANDLER_NUMBER_OF_RETRIES;


    /**
     * defines the maximum batch size of the reports handler
     */
    public static final int DEFAULT_REPORTS_HANDLER_MAX_BATCH_SIZE = 1000;
    public static int reportsHandlerMaxBatchSize = DEFAULT_REPORTS_HANDLER_MAX_BATCH_SIZE;

    /**
     * Default registry parameters for inform
     */
    public static final long DEFAULT_KEEP_ALIVE_INTERVAL = 5 * 60 * 1000L;
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes between keep-alives; syncInterval defaults
     * to 15000 ms.
     */
    public static long keepAliveInterval = DEFAULT_KEEP_ALIVE_INTERVAL;
    public static final int DEFAULT_KEEP_ALIVE_RETRIES = 3;
    public static int keepAliveRetries = DEFAULT_KEEP_ALIVE_RETRIES;
    public static final long DEFAULT_SYNC_INTERVAL = 15000L;
    public static long syncInterval = DEFAULT_SYNC_INTERVAL;

    /**
     * Default registry parameters for clean mechanism
     */
    public static long cleanInterval = 1000 * 60 * 60 * 12; // How often the cleaner

    // thread will be awoken.
    public static String cleanAlertParameter = "24"; // alert time frame in

    // hours.
    public static long cleanerStartTime = 60 * 60 * 1000 * 3; // the time of day
    // at which the
    // cleaner will
    // start to work.
    // 10800000 = 3
    // hours after
    // midnight
    public static boolean cleanerEnabled = false;

    /**
     * pulseInit sets this to false only when database/use-deadlock-priority reads "false" in any
     * case. A missing entry or any other text keeps it true.
     */
    public static boolean useDeadlockPriority = true;
    /**
     * The default downtime of fatal events queues - FatalReportsQueue and
     * FatalActionsQueue
     */
    public static final String DEFAULT_FATAL_REPORTS_QUEUE_DOWNTIME = "300000";
    /**
     * The defaults are kept as strings so they can serve directly as getParam defaults; here they
     * are parsed once at class load, each giving 300000 ms.
     */
    public static long fatalReportsQueueDowntime = Long.parseLong(DEFAULT_FATAL_REPORTS_QUEUE_DOWNTIME);
    public static final String DEFAULT_FATAL_ACTIONS_QUEUE_DOWNTIME = "300000";
    public static long fatalActionsQueueDowntime = Long.parseLong(DEFAULT_FATAL_ACTIONS_QUEUE_DOWNTIME);
    public static final String DEFAULT_FATAL_INSERTION_STATUS = "300000";
    public static long fatalInsertionStatus = Long.parseLong(DEFAULT_FATAL_INSERTION_STATUS);
    public static final String DEFAULT_FATAL_DB_AVAILABILITY = "300000";
    public static long fatalDBAvailability = Long.parseLong(DEFAULT_FATAL_DB_AVAILABILITY);

    // DB initialization default parameters
    public static final String DEFAULT_DB_INIT_RETRIES_TIME = "60000";
    /**
     * 60000 ms by default; pulseInit reloads it from control/db-keepalive-interval.
     */
    public static long initDBKeepAliveTime = Long.parseLong(DEFAULT_DB_INIT_RETRIES_TIME);
    public static final long DEFAULT_I3_INIT_RETRIES_TIME = 60000L;

    // Database Semaphore default parameters
    public static boolean isSynchronizationEnabled = true;

    // Metrics probing status
    public static final int MSR_SAMPLE_OK = 5000;
    /**
     * Sample status codes, each paired with a description constant below it.
     */
    public static final int MSR_SAMPLE_ERROR = 5005;
    public static final int MSR_SAMPLE_REJECT = 6000;
    public static final String MSR_SAMPLE_OK_DESC = "Sample OK";
    public static final String MSR_SAMPLE_ERROR_DESC = "Sample Error";
    public static final String MSR_SAMPLE_REJECT_DESC = "Sample Reject";
    // Historical time period default parameter
    public static final String DEFAULT_HISTORICAL_TIME_FRAME = "24";
    /**
     * Hours converted to milliseconds: 3600000 * 24 = 86400000 ms, or one day.
     */
    public static long historicalTimeFrame = 3600000 * Long.parseLong(DEFAULT_HISTORICAL_TIME_FRAME);
    // recents time period default parameter
    public static final int DEFAULT_RECENT_TIME_FRAME = 60;
    public static int recentTimeFrame = Util.DEFAULT_RECENT_TIME_FRAME;
    // warning time period default parameter
    public static final int DEFAULT_WARNING_TIME_FRAME = 5;
    public static int warningTimeFrame = Util.DEFAULT_WARNING_TIME_FRAME;
    // Max number of rows default parameter
    public static final int DEFAULT_MAX_ROWS = 500;
    public static int maxRows = Util.DEFAULT_MAX_ROWS;
    // The default Top N metrics in PulsePoint
    public static final int DEFAULT_TOP_N = 50;
    public static int topN = Util.DEFAULT_TOP_N;

    public static final boolean DEFAULT_UPGRADE_REQUIRED = true;


    /**
     * Empty until pulseInit fills it, so getTechnologyIdNamea returns its not-found text for every
     * id before then.
     */
    public static Hashtable<String, String> technologyCodes = new Hashtable();
    //The URL will be recieved from the proxy when it starts. Initial value for getting
    //the proxy url should be backwrd compatible.
    public static String GUIUrlPrefix = "";

    /**
     * Returns the absolute index of the nearest line break at or after From, checking '\n', '\r',
     * "&#10;" and "&#13;". If there is no break, it returns the end of the string. A break found
     * at offset 0 counts as its own length (1, or 5 for the encoded forms) so the result steps
     * past it. For example, s="ab\ncd" with From=0 gives 2, and with From=2 gives 3.
     */
    private int getNewLine(int From, int Len, String s) {
        // Works on the tail from From, so every indexOf result is relative to From and is shifted
        // back at the return.
        String sLine = s.substring(From);
        int sIndex = sLine.length();
        int index1 = sLine.indexOf('\n');
        index1 = (index1 == 0) ? 1 : index1;
        // A result of -1 (not found) falls back to sIndex, the tail length, so a missing break
        // never wins the minimum.
        index1 = (index1 > 0) ? index1 : sIndex;
        int index2 = sLine.indexOf('\r');
        index2 = (index2 == 0) ? 1 : index2;
        index2 = (index2 > 0) ? index2 : sIndex;
        int index3 = sLine.indexOf("&#10;"); // &#10; is a codifed value on \n
        index3 = (index3 == 0) ? 5 : index3;
        index3 = (index3 > 0) ? index3 : sIndex;
        int index4 = sLine.indexOf("&#13;"); // &#13; is a codifed value on \r
        index4 = (index4 == 0) ? 5 : index4;
        index4 = (index4 > 0) ? index4 : sIndex;

        // The smallest candidate wins. For example, tail "ab&#10;c\nd" gives index1=8 and
        // index3=2, so the result is From + 2.
        sIndex = (index1 < index2) ? index1 : index2;
        sIndex = (index3 < sIndex) ? index3 : sIndex;
        sIndex = (index4 < sIndex) ? index4 : sIndex;


        return (From + sIndex);
    }

    /**
     * Runs predefined query "GetInformPoints" (id "500") and collects the trimmed INSTALL_ID of
     * each row, keeping row order.
     */
    public static List<String> buildInformPointsList() throws PssException {
        List<String> points = null;

        Document xmlDoc;
        try {
            xmlDoc = queryI3InstallationDB("500", "GetInformPoints");
            Element xmlRoot = xmlDoc.getRootElement();
            Element xmlRequest = xmlRoot.getChild("rowset");
            List<Element> xmlListRows = XmlUtility.getChildren(xmlRequest, "row");

            // Create points list
            points = new ArrayList<String>(xmlListRows.size());
            for (int i = 0; i < xmlListRows.size(); ++i) {
                Element xmlElement = xmlListRows.get(i);
                points.add(xmlElement.getChildTextTrim("INSTALL_ID"));
            }

            // return
            return points;

        } catch (Exception e) {
            // Any failure, including a query error or a missing rowset, is reported as
            // PssException 23000 with a fixed text.
            throw new PssException(23000,
                    "Util.buildInformPointsList",
                    "Problem with getting inform points predefined query");
        }
    }


    /**
     * Inserts '\n' so that no stretch between line breaks reaches Len characters. Len is raised to
     * at least 7. For example, with Len=7, "abcdefghij" becomes "abcdefg\nhij". Existing breaks,
     * including the encoded forms "&#10;" and "&#13;", reset the count. Any exception is logged,
     * and the string is returned as far as it was processed.
     */
    public String breakLine(int Len, String sLine) {
        int index1 = 0;
        int index2 = 0;
        if (Len < 7)
            Len = 7;
        try {
            // Strings no longer than Len are returned unchanged.
            if (sLine.length() > Len) {
                while (index2 < sLine.length()) {
                    // index2 is the next break (or the end) at or after index1; the gap index2 -
                    // index1 is the length of the current stretch.
                    index2 = getNewLine(index1, Len, sLine);
                    while ((index2 - index1) >= Len) {
                        // Splits at index1 + Len. With Len=7 and "abcdefghij" this gives
                        // "abcdefg\nhij".
                        sLine = sLine.substring(0, index1 + Len) + '\n' + sLine.substring(index1 + Len);
                        // index1 jumps past the inserted '\n', and index2 grows by one because the
                        // string is now one character longer.
                        index1 += (Len + 1);
                        index2++;
                    }
                    // The next stretch starts at the break just found; getNewLine has already
                    // stepped past a break at offset 0.
                    index1 = index2;
                }
            }
        } catch (Exception e) {
            // If an exception occurs, the partly broken string is both logged and returned.
            FocalController.rLogger.log(2, "3580011", new Object[]{sLine, Len}, e);
        }
        return sLine;
    }

    //Initialize the parameters from registry
    public static boolean pulseInit() {
        // Returns true only when every step below succeeds. An exception at any step skips the
        // remaining steps and returns false, leaving earlier fields updated and later ones at
        // their previous values.
        try {
            String separator = System.getProperty("file.separator");

            // Built with the platform separator, so on Windows the path uses '\' instead of the
            // '/' in the field's initial value.
            USER_PROGRAM_PATH = "." + separator + "products" + separator + "pulse" +
                    separator + "userprograms" + separator;

            String LogPath = "";

            LogPath = "." + separator + "products" + separator + "pulse" +
                    separator + "pulsefocal" + separator + "log" + separator;

            // mkdir creates only the last directory level. If that fails, LogPath becomes "" and
            // tracking files go to the working directory.
            File LogDir = new File(LogPath);
            if (!LogDir.exists()) {
                if (!LogDir.mkdir()) {
                    LogPath = "";
                }
            }

            FocalController.rLogger.log(3, "3580012", new Object[]{Util.getMyHostName()});

            // Wait until the infrastructure focal point is reachable.
            boolean isFocalUp = false;
            // counter starts at 10, so the first failed attempt logs 3580017 at once. After that
            // it logs on every 10th failure, about every ten minutes given the one-minute sleep.
            int counter = 10;
            // The loop has no upper limit; it ends only when verifyI3FP returns without throwing,
            // or when an interruption of the sleep reaches the outer catch.
            while (false == isFocalUp) {
                counter++;
                try {
                    CommunicationVerifier verifier = new CommunicationVerifier();
                    verifier.verifyI3FP();
                    isFocalUp = true;
                } catch (CommunicationException ex) {
                    if (FocalController.rLogger.finerActive()) {

                        FocalController.rLogger.finer("3580014: Infrastracture FocalPoint is down:" + ex.getMessage(), ex);
                    }
                } catch (Exception e) {
                    FocalController.rLogger.log(2, "3580015", e);
                }
                if (false == isFocalUp) {
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("3580016: Waiting for the Infrastacture Focal Point. Going to sleep for-" + Util.WAIT_FOR_INFRA_FOCAL_SLEEP_TIME);
                    }
                    if (counter >= 10) {
                        FocalController.rLogger.log(2, "3580017");
                        counter = 0;
                    }
                    Thread.sleep(Util.WAIT_FOR_INFRA_FOCAL_SLEEP_TIME);
                }
            }

            // Setting other parameters
            String commStr = getParam("general/", "communication-timeout",
                    Integer.toString(communicationTimeout));
            // getParam returns the default text when the entry is absent, so this branch parses
            // either the registry value or the current timeout. A non-numeric value throws and
            // ends pulseInit.
            if (null != commStr) {
                communicationTimeout = Integer.parseInt(commStr);
            } else {
                communicationTimeout = DEFAULT_COMM_TIMEOUT;
            }

            commStr = getParam("general/", "query-i3-installation-data-from",
                    PW_CONNPOOL);
            if (null != commStr) {
                i3ConnectionPollType = commStr;
            } else {
                i3ConnectionPollType = PW_CONNPOOL;
            }

            commStr = getParam("general/", "multiple-column-exclude-delimiter",
                    "@@");
            if (null != commStr) {
                multipleExcludeAsIsDelimiter = commStr;
            } else {
                multipleExcludeAsIsDelimiter = "@@";
            }
            //read Tracing registry data
            String trackStr = getParam("pulse-tracking/", "enabled", "no");
            // Tracking is enabled only by "yes" in any case; "true" or any other text leaves it
            // off.
            if (null != trackStr) {
                pulseTracking = trackStr.equalsIgnoreCase("YES");
            } else {
                pulseTracking = DEFAULT_TRACKING;
            }
            // LogsPath must be set before getTrackingInitParam, because that method builds both
            // tracking file names from it.
            if (pulseTracking == true) {
                LogsPath = LogPath;
                Util.getTrackingInitParam();
            }

            //read mom registry setting
            String momStr = getParam("mom/", "run-mom", "no");
            if (null != momStr) {
                pulseRunMom = momStr.equalsIgnoreCase("YES");
            } else {
                pulseRunMom = DEFAULT_RUN_MOM;
            }
            // try to initialize the mom status keys
            try {
                // For example, the critical entry is read at
                // registry/products/alerts/pulsefocal/mom/severity-map/critical and defaults to
                // "Error".
                String severityMapPath = MOM_REGISTRY + "/" + MOM_SEVERITY_MAP + "/";
                String critical_key_item = getParam(severityMapPath, MOM_SEVERITY_KEY_CRITICAL_KEY,
                        MOM_SEVERITY_VALUE_CRITICAL_ERROR);
                // Severity.fromValue turns the registry text into the enum. The entries are put in
                // order, so a rejected value leaves the earlier keys in momSeverityMap and skips
                // the later ones.
                momSeverityMap.put(MOM_SEVERITY_KEY_CRITICAL_KEY, Severity.fromValue(critical_key_item));

                String critical_item = getParam(severityMapPath, MOM_SEVERITY_KEY_CRITICAL,
                        MOM_SEVERITY_VALUE_ERROR);
                momSeverityMap.put(MOM_SEVERITY_KEY_CRITICAL, Severity.fromValue(critical_item));

                String near_critical_item = getParam(severityMapPath, MOM_SEVERITY_KEY_NEAR_CRITICAL,
                        MOM_SEVERITY_VALUE_WARNING);
                momSeverityMap.put(MOM_SEVERITY_KEY_NEAR_CRITICAL, Severity.fromValue(near_critical_item));

                String normal_item = getParam(severityMapPath, MOM_SEVERITY_KEY_NORMAL,
                        MOM_SEVERITY_VALUE_SUCCESS);
                momSeverityMap.put(MOM_SEVERITY_KEY_NORMAL, Severity.fromValue(normal_item));

                String not_sampled_item = getParam(severityMapPath, MOM_SEVERITY_KEY_NOT_SAMPLED,
                        MOM_SEVERITY_VALUE_INFORMATION);
                momSeverityMap.put(MOM_SEVERITY_KEY_NOT_SAMPLED, Severity.fromValue(not_sampled_item));

            } catch (IllegalArgumentException iae) {
                // Only an unknown severity text is caught here; pulseInit then continues with the
                // scom settings.
                FocalController.rLogger.warning("3580022");
            }

            //read scom registry setting
            String scomStr = getParam("scom/", "run-scom", "no");
            if (null != scomStr) {
                pulseRunScom = scomStr.equalsIgnoreCase("YES");
            } else {
                pulseRunScom = DEFAULT_RUN_SCOM;
            }

            //read mail registry setting

            String mailStr = getParam("mail/", "run-mail", "no");
            if (null != mailStr) {
                pulseRunMail = mailStr.equalsIgnoreCase("YES");
            } else {
                pulseRunMail = DEFAULT_RUN_MAIL;
            }

            mailContentLanguage = getParam("mail/", "content-language", DEFAULT_CONTENT_LANGUAGE);
            if (null == mailContentLanguage)
                mailContentLanguage = DEFAULT_CONTENT_LANGUAGE;

            // Mail server settings are read from the alerts mail registry path
            mailServer = getNormalName(getExternalParam(MAIL_REGISTRY_PATH, "mail-server", DEFAULT_MAIL_SERVER));
            if (null == mailServer) {
                mailServer = DEFAULT_MAIL_SERVER;
            }
            // Port and ssl stay as strings, defaulting to "25" and "false".
            mailPort = getExternalParam(Util.MAIL_REGISTRY_PATH, "port", DEFAULT_MAIL_PORT);
            mailSsl = getExternalParam(Util.MAIL_REGISTRY_PATH, "ssl", DEFAULT_MAIL_SSL);
            mailFrom = getParam("mail/", "from", DEFAULT_MAIL_FROM);
            if (null == mailFrom) {
                mailFrom = DEFAULT_MAIL_FROM;
            }
            mailSubject = getParam("mail/", "subject", DEFAULT_MAIL_SUBJECT);
            if (null == mailSubject) {
                mailSubject = DEFAULT_MAIL_SUBJECT;
            }
            mailSubjectForApplicationMetrics = getParam("mail/", "application-instance-subject",
                    DEFAULT_MAIL_SUBJECT_FOR_APPLICATION_METRICS);
            if (null == mailSubjectForApplicationMetrics) {
                mailSubjectForApplicationMetrics = DEFAULT_MAIL_SUBJECT_FOR_APPLICATION_METRICS;
            }

            //does the user allow run program on the focal server
            String result = getParam("general/", "allow-run-focal-programs");
            if (null != result && !result.equalsIgnoreCase("YES")) {
                allowRunFocalPrograms = false;
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3580019: The user isn't allowed to run program on the InformFocal server");
                }
            } else {
                allowRunFocalPrograms = true;
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3580018: The user is allowed to run program on the InformFocal server");
                }
            }

            //does the user allow running program on the Instance server
            result = getParam("general/", "allow-run-point-programs");
            if (null != result && !result.equalsIgnoreCase("YES")) {
                allowRunPointPrograms = false;
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3580021: The user isn't allowed to run program on the Instance server");
                }
            } else {
                allowRunPointPrograms = true;
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3580020: The user is allowed to run program on the Instance server");
                }
            }
            //does the user configure a new interval time for synchronizing information from I3
            String syncStr = getParam("general/", "i3-sync", Long
                    .toString(DEFAULT_I3_SYNC));
            // Milliseconds; the default of 86400000 is one day.
            if (null != syncStr) {
                i3SyncInterval = Long.parseLong(syncStr);
            } else {
                i3SyncInterval = DEFAULT_I3_SYNC;
            }

            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3520022: i3 sync interval is set to-(" + i3SyncInterval + ")");
            }

            //metrics whose actions are triggered on changes of items
            String metricsIdsStr = getParam("actions/", "trigger-on-items");
            // Example: trigger-on-items "1432;6991;6992" with ignore-change-on-item ";2;2" leaves
            // all ten items active for 1432 and marks item 2 ignored for 6991 and 6992.
            if (metricsIdsStr != null) {
                String metricsIdsArr[] = metricsIdsStr.split(";");
                String itemsToIgnoreStr = getParam("actions/", "ignore-change-on-item");
                String itemsToIgnoreArr[] = null;
                if (itemsToIgnoreStr != null) {
                    // a list of items to ignor for each metric_id
                    itemsToIgnoreArr = itemsToIgnoreStr.split(";");
                    if (itemsToIgnoreArr.length != metricsIdsArr.length) {
                        itemsToIgnoreArr = null;
                        FocalController.rLogger.log(2, "3580023", new Object[]{"If you define ignore-change-on-item in pulsefocal.xml (registry), it must contain the same number of items as trigger-on-items. ignore-change-on-item will not function. Edit the registry again" +
                                "If it happened after upgrade to v8.7 and you had trigger-on-items with values in it in v8.5, add ; to reflect no item should be ignored for each metric you had before the upgrade. Example: You had: <trigger-on-items>1432</trigger-on-items> before upgrade. After upgrade: <trigger-on-items>1432;6991;6992</trigger-on-items> fix ignore-change-on-item to: <ignore-change-on-item>;2;2</ignore-change-on-item>"});
                    }
                }
                //now define pairs of metrics_id and isChangedItems list
                for (int i = 0; i < metricsIdsArr.length; i++) {
                    //create for each metric_id an array of items to monitor
                    ArrayList<Boolean> itemInfluence = new ArrayList<Boolean>();
                    //initialize all items to monitor
                    for (int idx = 0; idx < 10; idx++) {
                        // Each metric gets ten flags, all true at first; false marks an item whose
                        // changes do not trigger actions.
                        itemInfluence.add(new Boolean(true));
                    }
                    if (itemsToIgnoreArr == null) {
                        //insert each metric id with its container for 'items_influence' list
                        metricsWithActionsTriggeredOnItems.put(metricsIdsArr[i], new IsChangedItemsContainer(itemInfluence));
                    } else {
                        //the items to ignore of a metric are a comma delimited set of numbers
                        //between 1 -10
                        String specificMetricItemsToIgnoreArr[] = itemsToIgnoreArr[i].split(",");
                        for (int k = 0; k < specificMetricItemsToIgnoreArr.length; k++) {
                            //from the user 1-10, from the software 0-9
                            if (specificMetricItemsToIgnoreArr[k].trim().length() == 0) continue;
                            int index = Integer.parseInt(specificMetricItemsToIgnoreArr[k]);
                            // Numbers above 10 are ignored, so only items 1 to 10 map onto flags 0
                            // to 9.
                            if (index <= 10) {
                                // mark the requested item as ignored, align to 0 index
                                itemInfluence.set(index - 1, new Boolean(false));
                            }
                        }
                        //insert each metric id with its container for 'items_influence' list
                        metricsWithActionsTriggeredOnItems.put(metricsIdsArr[i], new IsChangedItemsContainer(itemInfluence));
                    }
                }
            }

            contentTransferEncoding = getParam("mail/", "content-transfer-encoding");
            String mailStrCfg = "Mail Configurations:\n ";
            if (null != contentTransferEncoding) {
                mailStrCfg += "Content transfer encoding is set to-(" + contentTransferEncoding + ")";
            } else {
                mailStrCfg += "Content transfer encoding is set to default.(value is not set in the registry)";
            }

            contentType = getParam("mail/", "content-type", DEFAULT_CONTENT_TYPE);
            // Only the exact strings "text/html" and "text/plain" are kept; any other value,
            // including a different case, falls back to text/plain.
            if (!(contentType.equals(CONTENT_TYPE_HTML)) &&
                    !(contentType.equals(CONTENT_TYPE_PLAIN))) {
                contentType = DEFAULT_CONTENT_TYPE;
            }
            mailStrCfg += "\n Content type is set to-(" + contentType + ")";

            encoding = getParam("mail/", "encoding");
            if (null != encoding) {
                mailStrCfg += "\n Encoding is set to-(" + encoding + ")";
            } else {
                mailStrCfg += "\n Encoding is set to default." +
                        " (value is not set in the registry)";
            }
            // The three mail settings are collected into one text and logged as a single message.
            FocalController.rLogger.log(4, "3580023", new Object[]{mailStrCfg});


            //Reading the clean mechanism parameters
            cleanInterval = getParam("database/",
                    "clean-interval",
                    12) * 60L * 60L * 1000L;
            cleanAlertParameter = getParam("database/",
                    "clean-alert-parameter",
                    "24");
            // Milliseconds after midnight; the default 3 * 60 * 60 * 1000 = 10800000 ms is 3 a.m.
            cleanerStartTime = getParam("database/",
                    "cleaner-start-time-from-midnight", 3 * 60 * 60 *
                    1000);
            cleanerEnabled = getParam("database/",
                    "cleaner-enabled",
                    "true").equalsIgnoreCase("true");
            //switched on or off database semaphore
            if (null == getParam("database/", "Synchronization-enabled"))
                FocalController.HDSemaphore.setEnabled(true);
            else
                FocalController.HDSemaphore.setEnabled(
                        getParam("database/",
                                "Synchronization-enabled",
                                "true").equalsIgnoreCase("true"));

            String useDeadlockPriorityStr = getParam("database/",
                    "use-deadlock-priority");
            if (useDeadlockPriorityStr == null) {
                useDeadlockPriority = true;
            } else {
                useDeadlockPriority = !useDeadlockPriorityStr.equalsIgnoreCase("false");
            }

            // These values are parsed directly, so a non-numeric registry entry throws and ends
            // pulseInit here.
            String keepAliveIntervalStr = getParam("inform/", "keep-alive-interval", String.valueOf(DEFAULT_KEEP_ALIVE_INTERVAL));
            keepAliveInterval = Long.parseLong(keepAliveIntervalStr);
            String keepAliveRetriesStr = getParam("inform/", "keep-alive-retries", String.valueOf(DEFAULT_KEEP_ALIVE_RETRIES));
            keepAliveRetries = Integer.parseInt(keepAliveRetriesStr);
            String syncIntervalStr = getParam("inform/", "sync-interval", String.valueOf(DEFAULT_SYNC_INTERVAL));
            syncInterval = Long.parseLong(syncIntervalStr);

            reportsHandlerMTQmaxElements = getParam("reports-handler/",
                    "max-queue-size", DEFAULT_REPORTS_HANDLER_MTQ_MAX_ELEMENTS);
            reportsHandler_urgent_threads_number = getParam("reports-handler/",
                    "urgent-thread-pool-size", DEFAULT_REPORTS_HANDLER_URGENT_THREADS_NUMBER);
            reportsHandler_regular_threads_number = getParam("reports-handler/",
                    "regular-thread-pool-size", DEFAULT_REPORTS_HANDLER_REGULAR_THREADS_NUMBER);

            reportsHandler_regular_bulk_size = getParam("reports-handler/",
                    "regular-bulk-size", DEFAULT_REPORTS_HANDLER_REGULAR_BULK_SIZE);
            reportsHandler_urgent_bulk_size = getParam("reports-handler/",
                    "urgent-bulk-size", DEFAULT_REPORTS_HANDLER_URGENT_BULK_SIZE);

            reportsHandler_regular_bulk_timeout = Long.parseLong(getParam("reports-handler/",
                    "regular-bulk-timeout", Long.toString(DEFAULT_REPORTS_HANDLER_REGULAR_BULK_TIMEOUT)));
            reportsHandler_urgent_bulk_timeout = Long.parseLong(getParam("reports-handler/",
                    "urgent-bulk-timeout", Long.toString(DEFAULT_REPORTS_HANDLER_URGENT_BULK_TIMEOUT)));

            reportsHandlerNumberOfRetries = getParam("reports-handler/",
                    "num-of-retries", DEFAULT_REPORTS_HANDLER_NUMBER_OF_RETRIES);

            reportsHandlerMaxBatchSize = getParam("reports-handler/",
                    "max-batch-size", DEFAULT_REPORTS_HANDLER_MAX_BATCH_SIZE);

            actionManagerMTQmaxElements = getParam("action-manager/",
                    "max-queue-size", DEFAULT_ACTION_MANAGER_MTQ_MAX_ELEMENTS);
            action_manager_regular_bulk_size = getParam("action-manager/",
                    "regular-bulk-size", DEFAULT_ACTION_MANAGER_REGULAR_BULK_SIZE);
            action_manager_urgent_bulk_size = getParam("action-manager/",
                    "urgent-bulk-size", DEFAULT_ACTION_MANAGER_URGENT_BULK_SIZE);
            action_manager_regular_bulk_timeout = Long.parseLong(getParam("action-manager/", "regular-bulk-timeout", String.valueOf(DEFAULT_ACTION_MANAGER_REGULAR_BULK_TIMEOUT)));
            action_manager_urgent_bulk_timeout = Long.parseLong(getParam("action-manager/", "urgent-bulk-timeout", String.valueOf(DEFAULT_ACTION_MANAGER_URGENT_BULK_TIMEOUT)));

            action_manager_regular_threads_number = getParam("action-manager/", "regular-thread-pool-size", DEFAULT_ACTION_MANAGER_REGULAR_THREADS_NUMBER);
            action_manager_urgent_threads_number = getParam("action-manager/", "urgent-thread-pool-size", DEFAULT_ACTION_MANAGER_URGENT_THREADS_NUMBER);

            actionManagerNumberOfRetries = getParam("action-manager/",
                    "num-of-retries", DEFAULT_ACTION_MANAGER_NUMBER_OF_RETRIES);

            actionManagerProgramLengthLimit = getParam("action-manager/",
                    "length-limit-for-program-arguments", DEFAULT_ACTION_MANAGER_PROGRAM_LENGTH_LIMIT);

            itemsDelimiterForProgram = getParam("action-manager/",
                    "items-delimiter-for-program", DEFAULT_ITEMS_DELIMITER_FOR_PROGRAM);

            fatalActionsQueueDowntime = Long.parseLong(getParam("control/",
                    "fatal-actions-queue-downtime", DEFAULT_FATAL_ACTIONS_QUEUE_DOWNTIME));
            fatalReportsQueueDowntime = Long.parseLong(getParam("control/",
                    "fatal-reports-queue-downtime", DEFAULT_FATAL_REPORTS_QUEUE_DOWNTIME));
            fatalDBAvailability = Long.parseLong(getParam("control/",
                    "fatal-db-downtime", DEFAULT_FATAL_DB_AVAILABILITY));
            fatalInsertionStatus = Long.parseLong(getParam("control/",
                    "fatal-insertion-availability-downtime", DEFAULT_FATAL_INSERTION_STATUS));
            initDBKeepAliveTime = Long.parseLong(getParam("control/",
                    "db-keepalive-interval", DEFAULT_DB_INIT_RETRIES_TIME));

            //This registry parameter is in hours, but internally is used in milliseconds
            historicalTimeFrame = 3600000 * Long.parseLong(getParam("gui-settings/", "historical-time-period", DEFAULT_HISTORICAL_TIME_FRAME));
            // This registry parameter is in minutes as well as internally is used in minutes
            recentTimeFrame = getParam("gui-settings/", "recent-time-period", DEFAULT_RECENT_TIME_FRAME);
            // This registry parameter is in units as well as internally is used in units
            maxRows = getParam("gui-settings/", "max-rows-to-retrieve", DEFAULT_MAX_ROWS);
            // This registry parameter is in minutes as well as internally is used in minutes
            warningTimeFrame = getParam("gui-settings/", "warning-time-period", DEFAULT_WARNING_TIME_FRAME);

            //PulsePoint related parameters
            topN = getParam("pulsepoint/", "top-n", DEFAULT_TOP_N);

            // SNMP parameters (Trap: external OIDs parameters)
            PulseSnmpConfig.setTrapSize(getParam("snmp/trap/", "max-message-size", "900"));
            PulseSnmpConfig.setTrapMessage(getParam("snmp/trap/", "message", "Inform/Alerts Trap metric_id metric_name"));
            PulseSnmpConfig.setTrapTestMessage(getParam("snmp/trap/", "test-message", "Test trap-message from Examplesoft Inform/Alerts !"));
            PulseSnmpConfig.setTrapItemNamesDelimiter(getParam("snmp/trap/", "item-names-delimiter", ":"));
            PulseSnmpConfig.setTrapDynamicParamBlankReplacer(getParam("snmp/trap/", "dynamic-parameter-blank-replacer", "_"));
            PulseSnmpConfig.setTrapWhiteSpaceReplacer(getParam("snmp/trap/", "white-space-replacer", "_"));
            PulseSnmpConfig.setTrapMessageOidFormat(getParam("snmp/trap/", "oid-message-format", "8"));
            PulseSnmpConfig.setTrapSendByAlert(getParam("snmp/trap/", "send-trap-by-alert", "changes"));

            // SNMP parameters (Get/Set: Other parameters)
            PulseSnmpConfig.setGetSetItemNamesDelimiter(getParam("snmp/get-set/", "item-names-delimiter", " "));
            PulseSnmpConfig.setGetSetDynamicParamBlankReplacer(getParam("snmp/get-set/", "dynamic-parameter-blank-replacer", " "));

            // Retrieving special parameter for preservation of old snmp trap styling (the format of the oids).
            String registry_oldTrapStyle = getParam("snmp/trap/", "oldTrapStyle", "no");
            if (null != registry_oldTrapStyle) {
                oldSNMPStyle = registry_oldTrapStyle.equalsIgnoreCase("YES");
            } else {
                oldSNMPStyle = false;
            }


            // A new table replaces the old one on each call, so repeated pulseInit calls do not
            // keep stale entries.
            technologyCodes = new Hashtable();
            // prepare tecnology id to name cache
            technologyCodes.put("AM", "i3 Status");
            technologyCodes.put("JE", "J2EE");
            technologyCodes.put("MQ", "WebSphere MQ");
            technologyCodes.put("OA", "Oracle Applications");
            technologyCodes.put("OR", "Oracle");
            technologyCodes.put("OS", "Operating System");
            technologyCodes.put("OT", "Other");
            technologyCodes.put("SP", "SAP");
            technologyCodes.put("SQ", "SQL Server");
            technologyCodes.put("SY", "Sybase");
            technologyCodes.put("ST", "Storage");
            technologyCodes.put("TU", "Tuxedo");
            technologyCodes.put("WW", "Web");
            technologyCodes.put("DN", "Microsoft .NET");
            technologyCodes.put("RS", "Sybase Replication Server");
            technologyCodes.put("UD", "DB2");
            technologyCodes.put("SMT", "SMT");

        } catch (Exception e) {
            // The logged path is always the pulsefocal registry root, whichever step failed.
            FocalController.rLogger.log(2, "3580024", new Object[]{"registry/products/alerts/pulsefocal/"}, e);
            return false;
        }

        return true;
    }

    //Initialize the term mode logging parameters.
    public static boolean pulseInitDbaLog() {
        // Prepares the stream that dbaLog writes to, and returns false only when from_dba.sql
        // cannot be opened.
        String separator = System.getProperty("file.separator");

        String path = "";
        path = "." + separator + "products" + separator + "pulse" +
                separator + "pulsefocal" + separator + "schema" + separator;

        File LogDir = new File(path);
        if (!LogDir.exists()) {
            // If mkdir fails, path becomes "" and the file is created in the working directory.
            if (!LogDir.mkdir()) {
                path = "";
            }
        }
        try {
            path += "from_dba.sql";
            File dbaFile = new File(path);
            if (dbaFile.exists()) {
                // The old file is deleted first, so the append-mode stream below always starts a
                // fresh file.
                dbaFile.delete();
            }
            installStream = new FileOutputStream(path, true);
        } catch (IOException StreamExcp) {
            FocalController.rLogger.log(2, "3580025", StreamExcp);
            System.out.println("+2119:Unable to open dba installer stream:" + StreamExcp);
            return false;
        }
        return true;

    }

    /**
     * Returns "" rather than null for an unknown id.
     */
    public static String GetMessage(String id) {
        if (Util.PulseMessage.containsKey(id))
            return (Util.PulseMessage.get(id));
        return ("");
    }

    /**
     * Sends the default as text, so a missing entry returns the default unchanged. A stored value
     * that is not a number makes Integer.parseInt throw to the caller.
     */
    public static int getParam(String path, String tag, int defaultValue) {
        String result = getParam(path, tag, Integer.toString(defaultValue));
        if (null != result) {
            return Integer.parseInt(result);
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns null when the entry is missing or the request fails; pulseInit uses this to tell
     * "not set" apart from a set value.
     */
    public static String getParam(String path, String tag) {
        return getParam(path, tag, null);
    }

    public static String getParam(String path, String tag, String defaultValue) {
        // For example, path "general/" and tag "communication-timeout" give
        // "registry/products/alerts/pulsefocal/general/communication-timeout".
        String fullPath = PULSE_FOCAL_REGISTRY_PATH + path + tag;
        try {
            RegistryRequestBuilder rrb = new RegistryRequestBuilder(TMP_REG_FILE);
            rrb.addGet(REGISTRY_REQUEST, fullPath);
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            Element xmlConfigElement = rh.getResponse(REGISTRY_REQUEST);
            // A reply carrying another id is treated as a failed read and yields the default.
            if (REGISTRY_REQUEST != xmlConfigElement.getAttribute("id").getIntValue()) {
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3580026: Error getting registry value:" + fullPath);
                }
                return defaultValue;
            }
            Element xmlErrorElement = xmlConfigElement.getChild("error");
            // An error element with code 0 counts as success; any non-zero code yields the
            // default.
            if (null != xmlErrorElement) {
                xmlErrorElement = xmlErrorElement.getChild("code");
                int error = Integer.parseInt(xmlErrorElement.getText());
                if (error != 0) {
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("3580027: Got error-" + error + " for request of parameter:" + fullPath);
                    }
                    return defaultValue;
                }
            }
            // The value is read from a child named after the tag; a reply without that child
            // yields the default.
            xmlConfigElement = xmlConfigElement.getChild(tag);
            if (null == xmlConfigElement) {
                return defaultValue;
            }
            String value = xmlConfigElement.getText();
            return value;
        } catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580028: Error request of parameter:" + fullPath + ":" + e.getMessage(), e);
            }
            return defaultValue;
        }

    }

    /**
     * Gets the registry element at path + tag, or null if it is not available.
     */
    public static Element getExternalPath(String path, String tag) {
        // Unlike getParam, no prefix is added, so path must be a full registry path such as
        // MAIL_REGISTRY_PATH.
        String fullPath = path + tag;
        try {
            RegistryRequestBuilder rrb = new RegistryRequestBuilder(TMP_REG_FILE);
            rrb.addGet(REGISTRY_REQUEST, fullPath);
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            Element xmlConfigElement = rh.getResponse(REGISTRY_REQUEST);
            if (REGISTRY_REQUEST != xmlConfigElement.getAttribute("id").getIntValue()) {
                if (FocalController.rLogger.finerActive()) {
                    FocalController.rLogger.finer("3580029: Error getting registry value:" + fullPath);
                }
                return null;
            }
            Element xmlErrorElement = xmlConfigElement.getChild("error");
            if (null != xmlErrorElement) {
                xmlErrorElement = xmlErrorElement.getChild("code");
                int error = Integer.parseInt(xmlErrorElement.getText());
                if (error != 0) {
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("3580030: Got error-" + error + " for request of parameter:" + fullPath);
                    }
                    return null;
                }
            }
            xmlConfigElement = xmlConfigElement.getChild(tag);
            if (null != xmlConfigElement) {
                // Returns the element itself, so callers can read nested children and not only the
                // text.
                return xmlConfigElement;
            } else {
                return null;
            }
        } catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580030: Error request of parameter:" + fullPath + ":" + e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Returns the element text, or defaultValue when getExternalPath returns null.
     */
    public static String getExternalParam(String path, String tag, String defaultValue) {
        String fullPath = path + tag;
        try {
            Element xmlConfigElement = getExternalPath(path, tag);
            if (xmlConfigElement == null) {
                return defaultValue;
            }
            String value = xmlConfigElement.getText();
            return value;
        } catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580030: Error request of parameter:" + fullPath + ":" + e.getMessage(), e);
            }
            return defaultValue;
        }
    }


    /**
     * Parses the string result. A missing entry parses back to defaultValue, and unparsable text
     * is logged and replaced by defaultValue.
     */
    public static int getExternalIntParam(String path, String tag, int defaultValue) {
        int registryInt;
        try {
            String registryStr = getExternalParam(path, tag, String.valueOf(defaultValue));
            registryInt = new Integer(registryStr);
        }
        catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580030: Error request of int parameter:" + tag + ":" + e.getMessage(), e);
            }
            registryInt = defaultValue;
        }
        return registryInt;
    }

    /**
     * Writes a value at a full registry path using request id 1; any failure is rethrown as
     * PssException 1411.
     */
    public static void setExternalParam(String path, String tag, String value) throws PssException {
        String fullPath = path + tag;
        try {
            RegistryRequestBuilder registryRequestBuilder = new RegistryRequestBuilder(1);
            registryRequestBuilder.addSet(1, fullPath, value);
            registryRequestBuilder.sendRequestToFocal();
        } catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580031: Error set of parameter:" + fullPath + ":" + e.getMessage(), e);
            }

            throw new PssException(1411, "Util.setExternalParam", e);

        }


    }

    /**
     * Same as setExternalParam but with the pulsefocal prefix, and failures become PssException
     * 1410.
     */
    public static void setParam(String path, String tag, String value) throws PssException {
        String fullPath = PULSE_FOCAL_REGISTRY_PATH + path + tag;
        try {
            RegistryRequestBuilder registryRequestBuilder = new RegistryRequestBuilder(1);
            registryRequestBuilder.addSet(1, fullPath, value);
            registryRequestBuilder.sendRequestToFocal();
        } catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580032: Error set of parameter:" + fullPath + ":" + e.getMessage(), e);
            }

            throw new PssException(1410, "Util.setParam", e);

        }
    }

    //The direct call to a pulse point
    public static String sendAndRecievePoint(String msgCode, String installationId, XMLDocument OutData) {
        // Serializes the document through its print method and delegates to the string overload.
        // Failures here return null, while the string overload returns "" on failure.
        try {
            StringWriter strBuff = new StringWriter();
            OutData.print(new PrintWriter(strBuff));
            return sendAndRecievePoint(msgCode, installationId, strBuff.toString());
        } catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580033: Error send to point:" + e.getMessage(), e);
            }

            return null;
        }

    }


    /**
     * The request goes out with PULSE_POINT_MSGCODE to target "/install_id/<installationId>", and
     * the reply is returned as text; every failure path returns "".
     */
    public static String sendAndRecievePoint(String msgCode, String installationId, String OutData) {

        try {
            // The payload is sent as UTF-8 bytes, and the reply below is decoded the same way.
            ByteArrayInputStream input = new ByteArrayInputStream(OutData.getBytes("UTF-8"));
            ClientData data = new ClientData(input);

            ClientRequestor requestor =
                    new ClientRequestor(PULSE_POINT_MSGCODE, "/install_id/" + installationId);
            requestor.setTimeout(communicationTimeout);
            ClientData resp = requestor.sendAndReceive(data);

            int n = 0;
            byte[] buffer = new byte[1000];
            ByteArrayOutputStream buffOut = new ByteArrayOutputStream();
            // The reply is read in chunks of up to 1000 bytes until end of stream, and is decoded
            // as UTF-8 once complete.
            while (((n = resp.getReturnedInputStream().read(buffer)) != -1))
                buffOut.write(buffer, 0, n);
            return buffOut.toString("UTF-8");
        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                // An interrupted exchange is reported together with the timeout in seconds, for
                // example 40000 / 1000 = 40.
                FocalController.rLogger.log(4, "3580034", new Object[]{installationId, new Long(communicationTimeout / 1000)}, e);
            } else {
                FocalController.rLogger.log(4, "3580035", new Object[]{installationId}, e);

            }
            return "";
        } catch (Exception excp) {
            FocalController.rLogger.log(4, "3580036", new Object[]{installationId}, excp);
        }
        return "";
    }


    //Make a direct call to a focal, send the msgCode and the command OutData.
    public static String sendAndRecieveFocalStream(String msgCodeString, String outData) {
        // Sends to target "/product_n_code/PF/FP" with the shared timeout and returns the reply
        // through readDataStream, or null on failure.
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(outData.getBytes("UTF-8"));
            ClientData data = new ClientData(input);
            ClientRequestor requestor = new ClientRequestor(PULSE_FOCAL_MSGCODE, "/product_n_code/PF/FP");
            requestor.setTimeout(communicationTimeout);
            ClientData resp = requestor.sendAndReceive(data);
            String xmlIn = readDataStream(resp);
            return xmlIn;
        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                FocalController.rLogger.log(2, "3580037", new Object[]{new Long(communicationTimeout / 1000)}, e);
            } else {
                FocalController.rLogger.log(2, "3580038", e);

            }
        } catch (Exception e) {
            FocalController.rLogger.log(2, "3580039", e);
        }
        return null;
    }

    //Make a direct call to a focal, send the msgCode and the command OutData.
    public static String sendAndRecieveFocalStream(String msgCodeString, String outData, int timeout) {
        // Same exchange as the overload above, but with a caller-supplied timeout in milliseconds.
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(outData.getBytes("UTF-8"));
            ClientData data = new ClientData(input);
            ClientRequestor requestor = new ClientRequestor(PULSE_FOCAL_MSGCODE, "/product_n_code/PF/FP");
            requestor.setTimeout(timeout);
            ClientData resp = requestor.sendAndReceive(data);
            String xmlIn = readDataStream(resp);
            return xmlIn;
        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                FocalController.rLogger.log(2, "3580040", new Object[]{new Long(communicationTimeout / 1000)}, e);
            } else {
                FocalController.rLogger.log(2, "3580041", e);

            }

        } catch (Exception e) {
            FocalController.rLogger.log(2, "3580042", e);
        }
        return null;
    }

    /**
     * Targets "/server_n_code/<hostname>/IN" with PROGRAM_MSGCODE. Both failure paths log the
     * payload and host and return "".
     */
    public static String sendAndRecieveInfraServer(String hostname, String outData) {

        try {
            ByteArrayInputStream input = new ByteArrayInputStream(outData.getBytes("UTF-8"));
            ClientData data = new ClientData(input);
            ClientRequestor requestor =
                    new ClientRequestor(
                            PROGRAM_MSGCODE, "/server_n_code/" + hostname + "/IN");
            requestor.setTimeout(communicationTimeout);
            ClientData resp = requestor.sendAndReceive(data);
            String xmlIn = readDataStream(resp);
            return xmlIn;

        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                FocalController.rLogger.log(2, "3580043", new Object[]{outData, hostname, new Long(communicationTimeout / 1000)}, e);
            } else {
                FocalController.rLogger.log(2, "3580044", new Object[]{outData, hostname}, e);

            }
            return "";
        } catch (Exception e) {
            FocalController.rLogger.log(2, "3580045", new Object[]{outData, hostname}, e);
            return "";
        }

    }

    //Sends the message to host:port with the given message code and returns the reply.
    public static String sendAndRecieve(String msgCode, String host, int port, XMLDocument OutData) {
        // Serializes the document and delegates to the string overload; serialization errors are
        // logged at finer level only and return null.
        try {
            StringWriter strBuff = new StringWriter();
            OutData.print(new PrintWriter(strBuff));
            return sendAndRecieve(msgCode, host, port, strBuff.toString());
        } catch (Exception e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580046: Error connecting host-(" + host + ") port-(" + port + ") message-code-(" + msgCode + ")", e);
            }

            return null;
        }
    }

    //Sends the message to host:port with the given message code and returns the reply.
    public static String sendAndRecieve(String msgCode, String host, int port, String OutData) {

        // Addresses host and port directly and uses the caller's msgCode. The reply is read fully
        // in 1000-byte chunks and decoded as UTF-8, and failures return "".
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(OutData.getBytes("UTF-8"));
            ClientData data = new ClientData(input);
            ClientRequestor requestor = new ClientRequestor(msgCode, host, port);
            requestor.setTimeout(communicationTimeout);
            ClientData resp = requestor.sendAndReceive(data);
            int n = 0;
            byte[] buffer = new byte[1000];
            ByteArrayOutputStream buffOut = new ByteArrayOutputStream();
            while (((n = resp.getReturnedInputStream().read(buffer)) != -1))
                buffOut.write(buffer, 0, n);
            return buffOut.toString("UTF-8");

        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                FocalController.rLogger.log(2, "3580047", new Object[]{new Long(communicationTimeout / 1000), host, new Integer(port), msgCode}, e);
            } else {
                FocalController.rLogger.log(2, "3508048", new Object[]{host, new Integer(port), msgCode}, e);

            }
            return "";
        } catch (Exception e) {
            FocalController.rLogger.log(2, "35080049", new Object[]{host, new Integer(port), msgCode}, e);
        }
        return "";

    }


    /**
     * Reads the reply as UTF-8 in chunks of up to 2048 chars. It stops at end of stream or when a
     * chunk ends in '\0', and returns null when clientData is null or reading fails.
     */
    public static String readDataStream(ServerClassDataInterface clientData) {
        StringBuffer strBuf = new StringBuffer();
        String sSend = null;
        int size = 1;
        char[] buff = new char[2048];

        try {
            if (clientData != null) {
                InputStream in = clientData.getInputStream();
                BufferedReader objIn = new BufferedReader(new InputStreamReader(in, "UTF-8"));

                while (((size = objIn.read(buff)) > 0) && size != 0) {
                    strBuf.append(buff, 0, size); // The lenght of the data we got
                    //from the socket

                    if (buff[size - 1] == '\0')
                        break; // The end of the data
                }
                sSend = strBuf.toString();
                int i = sSend.indexOf("<?xml");
                // Text is trimmed only when "<?xml" appears after position 0. The result then runs
                // from that marker and leaves out the last character; text starting with "<?xml"
                // is returned whole.
                if (i > 0)
                    sSend = sSend.substring(i, sSend.length() - 1);
                return sSend;
            } else {
                FocalController.rLogger.log(2, "3580050", new Object[]{sSend});
                return sSend;
            }
        } catch (InterruptedIOException e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580051:Error reading data", e);
            }
            // sSend is only assigned after the read loop, so an interrupted read returns null here
            // as well.
            return sSend;
        } catch (Exception e) {
            FocalController.rLogger.log(2, "3580052", e);
            return null;
        }
    }

    /**
     * Prefers the parsed document from getXml, serialized with XMLOutputter, and otherwise falls
     * back to the raw stream through readDataStream. A null clientData yields "".
     */
    public String readData(ServerClassDataInterface clientData) throws PssException {
        String xmlIn = "";
        Document xmlDoc = null;
        try {
            //If input client data object is null, return the empty xml
            //this most happen if the stram is broken.
            if (clientData != null) {
                try {
                    // If getXml throws, xmlDoc keeps its null value, so the catch block goes
                    // straight to the stream fallback.
                    xmlDoc = clientData.getXml();
                } catch (Exception e) {
                    if (null != xmlDoc) {
                        xmlIn = (new XMLOutputter()).outputString(xmlDoc);

                        if (FocalController.rLogger.finerActive()) {
                            FocalController.rLogger.finer("3580055: xml red from communication by getting xml:" + xmlIn);
                        }
                        return xmlIn.trim();
                    }
                    //Try getting input stream
                    try {
                        xmlIn = readDataStream(clientData);
                        if (FocalController.rLogger.finerActive()) {
                            FocalController.rLogger.finer("3580053: XML red from communication by input stream after trying by getting XML:" + xmlIn);
                        }
                        // If readDataStream returned null, trim throws; the inner catch logs it
                        // and execution goes on to the code after the outer catch.
                        return xmlIn.trim();
                    } catch (Exception eg) {
                        FocalController.rLogger.log(2, "3580054", eg);
                    }
                }

                if (null != xmlDoc) {
                    xmlIn = (new XMLOutputter()).outputString(xmlDoc);

                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("3580058: XML red from communication by get xml:" + xmlIn);
                    }
                    return xmlIn.trim();
                }
                try {
                    xmlIn = readDataStream(clientData);
                    if (FocalController.rLogger.finerActive()) {
                        FocalController.rLogger.finer("3580056: xml red from communication by input stream after trying get xml:" + xmlIn);
                    }
                    return xmlIn.trim();
                } catch (Exception eg) {
                    FocalController.rLogger.log(2, "3580057", eg);
                }
            }

        } catch (Exception e) {
            FocalController.rLogger.log(2, "3580059", e);
            // Only exceptions that escape the inner handlers become PssException 1401.
            throw new PssException(1401, "Util.readData", e);

        }
        return (null == xmlIn) ? "" : xmlIn.trim();
    }


    /**
     * Same reading logic as the ServerClassDataInterface overload, but it reads the reply through
     * getReturnedInputStream.
     */
    public static String readDataStream(ClientData clientData) {
        StringBuffer strBuf = new StringBuffer();
        String sSend = null;
        int size = 1;
        char[] buff = new char[2048];
        try {
            if (clientData != null) {
                InputStream in = clientData.getReturnedInputStream();
                BufferedReader objIn = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                while (((size = objIn.read(buff)) > 0) && size != 0) {
                    strBuf.append(buff, 0, size); // The lenght of the data we got
                    //from the socket

                    if (buff[size - 1] == '\0')
                        break; // The end of the data
                }
                sSend = strBuf.toString();
                int i = sSend.indexOf("<?xml");
                if (i > 0)
                    sSend = sSend.substring(i, sSend.length() - 1);
                return sSend;
            } else {
                FocalController.rLogger.log(2, "3580060", new Object[]{sSend});
                return sSend;
            }
        } catch (InterruptedIOException e) {
            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("3580061: Error reading data stream", e);
            }

            return sSend;
        } catch (Exception e) {
            FocalController.rLogger.log(2, "3580062", e);
            return null;
        }
    }



    public static String Now(long offset) {
        // The local clock is shifted by syncOffset, which syncI3Time returns, before PsDateFormat
        // formats it.
        return (PsDateFormat.format(new Date(System.currentTimeMillis() + syncI3Time())));
    }

    public static void NlsParameter() {
        // NLS_LANG is copied into the JVM system properties only when the registry has a value;
        // the log line prints null otherwise.
        String nlsParam = Util.getParam("database/", "NLS_LANG");
        if (null != nlsParam)
            System.getProperties().put("NLS_LANG", nlsParam);
        if (FocalController.rLogger.finerActive()) {
            FocalController.rLogger.finer("3580063: Setting NLS_LANG to " + nlsParam);
        }

    }


    /**
     * Returns "NT" on any Windows machine and "Unix" on everything else.
     */
    public static final String getOS() {
        LocalOsDetails os = new LocalOsDetails();
        if (os.isWindowsMachine())
            return ("NT");
        else
            return ("Unix");
    }

    //The XML parser
    public static XMLDocument ParsXmlFile(String FileName) throws PssException {
        // Resolves the name to a URL with createURL and parses it with DOMParser. Any failure,
        // including parse errors, becomes PssException 5001.
        DOMParser objDom = null;
        URL url = null;
        try {
            //Call to function which creates URL for parser
            url = createURL(FileName);
            objDom = new DOMParser();
            objDom.parse(url);
            return objDom.getDocument();
        } catch (Exception e) {
            throw new PssException(5001, "Util.ParsXmlFile", e);
        }
    }

    public static URL createURL(String fileName) {
        URL url = null;
        try {
            // The easy case; try to create a URL.
            url = new URL(fileName);
        } catch (MalformedURLException ex) {
            // Probably just a filename; do some other stuff.
            File f = new File(fileName);
            try {
                String path = f.getAbsolutePath();
                // Build a valid file URL on platforms whose separator is not '/'
                // or whose absolute paths do not start with '/'.
                String fs = System.getProperty("file.separator");
                if (fs.length() == 1) {
                    char sep = fs.charAt(0);
                    if (sep != '/')
                        path = path.replace(sep, '/');
                    // Absolute Windows paths start with a drive letter, so a '/' is added in front
                    // to give the three slashes after "file:".
                    if (path.charAt(0) != '/')
                        path = '/' + path;
                }
                path = "file://" + path;
                url = new URL(path);
            } catch (MalformedURLException e) {
                System.out.println("Cannot create url for: " + fileName);
                // If even the file URL is malformed, the whole process exits with status 0.
                System.exit(0);
            }
        }
        return url;
    }


//used with tracking

    private static void getTrackingInitParam() {

        // Defaults allow 100000 records per file and two files that rotate.
        TotalRecord = Integer.parseInt(getParam("pulse-tracking/", "records-number", "100000"));
        TotalStatusFile = Integer.parseInt(getParam("pulse-tracking/", "files-number", "2"));
        //get the tracking parsing params; only the first char of each is used.
        String value = Util.getParam("pulse-tracking/", "item-names-delimiter", ".");
        // getParam can return "" for an entry that exists but is empty; that case becomes a space
        // instead of causing charAt to fail.
        if (value.equals(""))
            trackItemNamesDelimiter = ' ';
        else {
            value = value.substring(0, 1);//just take the first char
            trackItemNamesDelimiter = value.charAt(0);
        }

        value = Util.getParam("pulse-tracking/", "dynamic-parameter-blank-replacer",
                " ");
        if (value.equals(""))
            trackDynamicParamBlankReplacer = ' ';
        else {
            value = value.substring(0, 1);//just take the first char
            trackDynamicParamBlankReplacer = value.charAt(0);
        }
        try {
            // Read-only mode throws when the status file does not exist yet, which sends the first
            // run to the catch block.
            TrackingStatus = new RandomAccessFile(LogsPath +
                    "pulse_status_tracking.txt", "r");
            TrackingStatus.seek(0);
            getTrackingParams();
            TrackingStatus.close();
        } catch (Exception e) {
            try {
                // Without a readable status file, counting restarts at file 1, record 0, and that
                // state is written out at once.
                StatusFileCounter = 1;
                RecordCounter = 0;
                updateTrackingParams();
            } catch (Exception ex) {
                FocalController.rLogger.log(2, "3580064", ex);
            }
        }
        TrackingStream = null;
        // Passing true opens the current file in append mode, so after a restart new records
        // follow the existing ones.
        getTrackingFile(true);
    }


    public static char getTrackItemNamesDelimiter() {
        return trackItemNamesDelimiter;
    }

    public static char getTrackDynamicParamBlankReplacer() {
        return trackDynamicParamBlankReplacer;
    }

    /**
     * Called after each record that may rotate. For example, with TotalRecord=100000 and
     * TotalStatusFile=2, file 1 fills, writing moves to file 2, and after that fills it wraps back
     * to file 1.
     */
    private static void getNextTreckingParam() {

        if (RecordCounter >= TotalRecord) {
            RecordCounter = 0;
            StatusFileCounter++;
            if (StatusFileCounter > TotalStatusFile)
                StatusFileCounter = 1;

            updateTrackingParams();
            // false opens the next file without append, so a reused file number starts out empty.
            getTrackingFile(false);
        }

        // Saving the counters every 100 records limits how far a restart can fall behind. Right
        // after rotation RecordCounter is 0, so the state is saved a second time.
        if (RecordCounter % 100 == 0)
            updateTrackingParams();
    }

    //Writes each message to the tracking file.
    public static void Track(String Message, boolean passToNextFile) {
        //update the message file.
        try {
            // Each record becomes one UTF-8 line ending in CRLF. TrackingStream is only opened by
            // getTrackingInitParam, so when tracking was never initialized this throws
            // NullPointerException, which the IOException handler does not catch.
            TrackingStream.write((Message + '\r' + '\n').getBytes("UTF-8"));
            TrackingStream.flush();

        } catch (IOException excp) {
            System.out.println("[Unable to write to status og]:" + Message);
        }
        // The counter grows even when the write failed, so the numbering follows calls rather than
        // lines actually written.
        RecordCounter++;

        if (true == passToNextFile) {
            //update the parameters file
            getNextTreckingParam();
        }

    }

    private static void getTrackingFile(boolean badMessage) {
        try {
            if (TrackingStream != null) {
                // The end marker "3|<time>" is written without a line ending before the old file
                // closes.
                TrackingStream.write((new String(EOF_REC + DELIMITER + Now(0))).getBytes("UTF-8"));
                TrackingStream.flush();
                TrackingStream.close();
            }
            //Open the file
            TrackingStream = new FileOutputStream(LogsPath + "pulse_tracking" +
                    String.valueOf(StatusFileCounter) + ".log", badMessage);
        } catch (Exception e) {

            FocalController.rLogger.log(4, "3580065", e);
        }
    }

    //Writes the current file and record counters to the parameters file.
    private static void updateTrackingParams() {
        // Overwrites the first eight bytes with two big-endian ints, first StatusFileCounter and
        // then RecordCounter, which is the order getTrackingParams reads them back in.
        try {
            TrackingStatus = new RandomAccessFile(LogsPath +
                    "pulse_status_tracking.txt", "rw");
            TrackingStatus.seek(0);
            TrackingStatus.writeInt(StatusFileCounter);
            TrackingStatus.writeInt(RecordCounter);
            TrackingStatus.close();
        } catch (IOException e) {
            FocalController.rLogger.log(4, "3580066", e);
        }
    }

    /**
     * Expects TrackingStatus open and positioned at 0. A short file is logged and leaves the
     * counters at the values read so far.
     */
    private static void getTrackingParams() {
        try {
            StatusFileCounter = TrackingStatus.readInt();
            RecordCounter = TrackingStatus.readInt();
        } catch (IOException e) {
            FocalController.rLogger.log(2, "3580067", e);
        }
    }


    /**
     * Defaults to remark false, which ends the message with the "+/" and "+" lines.
     */
    public static void getSchemaLog(String Message) {
        getSchemaLog(Message, false);
    }

    //Log file for monit Message
    public static void getSchemaLog(String Message, boolean remark) {
        // All output goes to standard output with a '+' prefix; remark true prints only a single
        // "+" line after the message.
        String Msg = ('+' + Message);
        try {
            System.out.println(Msg);
            if (false == remark) {
                System.out.println("+/");
                System.out.println("+");
            } else {
                System.out.println("+");
            }
        } catch (Exception excp) {
            System.out.println("Unable to write message:" + Msg + ":" + excp.getMessage());
        }
    }

    /**
     * Appends the message followed by CRLF, "/", CRLF. It needs pulseInitDbaLog to have opened
     * installStream first.
     */
    public static void dbaLog(String Message) {

        String Msg = Message + '\r' + '\n' + '/' + '\r' + '\n';
        try {
            installStream.write(Msg.getBytes("UTF-8"));
            installStream.flush();
        } catch (IOException excp) {
            System.out.println("Unable to write to dba Log file:" + Msg + ":" + excp.getMessage());
        }

    }

    //Close the log files
    public static void closeLogFiles() {
        // Closes only the dba stream; the tracking streams are closed by getTrackingFile during
        // rotation.
        try {

            if (null != installStream) installStream.close();
        } catch (IOException excp) {
            System.out.println("Error closing log files:" + excp.getMessage());
        }
    }

    /**
     * Returns the name unchanged.
     */
    public static String getXMLFormatedName(String name) {
        return name;
    }

    //take string from the monitors which may contains illegal characters; these charcters are replaced
    public static String getNormalName(String aName) {
        // Delegates to RegistryUtils.convertToValidXMLElementName, so the result can be used as a
        // registry element name.
        return (RegistryUtils.convertToValidXMLElementName(aName));
    }


    //Log a message; the level argument is not used.
    public static void loggerMsg(int level, String message, Exception e) {

        // Logs at level 3: with message id 3580068 when an exception is passed, and 3580069
        // otherwise.
        if (null != e) {
            FocalController.rLogger.log(3, "3580068", new Object[]{message}, e);
        } else {
            FocalController.rLogger.log(3, "3580069", new Object[]{message});
        }
    }

    //check the program to run, replacing the characters below with '_'
    public static String securityCheck(String program) {

        // Ten characters in all, each replaced by '_'. For example, " run/a;b " becomes "run_a_b"
        // after the trim.
        char[] illeagalChars = new char[10];
        illeagalChars[0] = '\\';
        illeagalChars[1] = '/';
        illeagalChars[2] = '~';
        illeagalChars[3] = ';';
        illeagalChars[4] = '|';
        illeagalChars[5] = '$';
        illeagalChars[6] = '<';//not allowed
        illeagalChars[7] = '>';//not allowed
        illeagalChars[8] = '\n';//not allowed
        illeagalChars[9] = '\r';//not allowed

        // A null program becomes "", so the method never returns null.
        if (null == program)
            program = "";

        program = program.trim();
        if (FocalController.rLogger.finerActive()) {
            FocalController.rLogger.finer("3580070: Received program to run (after trim):" + program);
        }

        for (int i = 0; i < illeagalChars.length; i++)
            program = program.replace(illeagalChars[i], '_');


        if (FocalController.rLogger.finerActive()) {
            FocalController.rLogger.finer("3580071: Program to run after security checks:" + program);
        }


        return program;
    }

    /**
     * Returns the shared syncOffset, which Now adds to the local clock.
     */
    public static long syncI3Time() {
        return syncOffset;
    }

    /**
     * Returns the local site name converted into a valid XML element name, or null if it cannot be
     * read.
     */
    public static String getMyHostName() {
        try {
            return getNormalName(new SiteConfigParms().getLocalName());
        } catch (Exception e) {
            FocalController.rLogger.log(2, "3580072", e);

        }
        return null;
    }

    /**
     * Delegates to I3Time.getTime.
     */
    public static long getCurrentTime() {
        return I3Time.getTime();
    }


    //Function to parse stdin for conifguration parameter
    public static void getStdin(Hashtable<String, String> param) {

        // Each line is trimmed and split at its first space into key and value. For example,
        // "timeout 40000" stores "timeout" → "40000", and "a b c" stores "a" → "b c"; lines
        // without a space are skipped, and a later duplicate key overwrites an earlier one.
        String line = null;
        int index = 0;
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if ((index = line.indexOf(" ")) > -1)
                    param.put(line.substring(0, index), line.substring(index + 1));

            }
        } catch (Exception e) {
            System.out.println("+2106:Error reading STDIN input parameters:" + e.getMessage());
            // A read error ends the whole process with exit status 5.
            System.exit(5);
        }
    }

    /**
     * Same parsing as the System.in overload but reads from the given stream, and it also exits
     * the process with status 5 on error.
     */
    public static void getStdin(java.util.Hashtable<String, String> param, InputStream in) {
        String line = null;
        int index = 0;
        BufferedReader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if ((index = line.indexOf(" ")) > -1)
                    param.put(line.substring(0, index), line.substring(index + 1));
            }
        } catch (Exception e) {
            System.out.println("+2106:Error reading STDIN input parameters:" + e.getMessage());
            System.exit(5);
        }

    }


    /**
     * Copies one byte at a time with unbuffered streams; an existing target file is overwritten.
     */
    public void copyFile(String from, String to) {
        try {
            File inputFile = new File(from);
            File outputFile = new File(to);
            FileInputStream fis = new FileInputStream(inputFile);
            FileOutputStream fos = new FileOutputStream(outputFile);
            int c;
            //copy the content of the file
            while ((c = fis.read()) != -1)
                fos.write(c);

            fis.close();
            fos.close();

        } catch (FileNotFoundException e) {

            if (FocalController.rLogger.finerActive()) {
                FocalController.rLogger.finer("File not found", e);
            }


        } catch (IOException e) {
            FocalController.rLogger.finer("Error while copying file", e);

        }
    }

    /**
     * Returns the display name for a code such as "SQ", or a fixed not-found text for an unknown
     * code.
     */
    public static String getTechnologyIdNamea(String techId) {
        String retValue = technologyCodes.get(techId);
        if (retValue == null)
            return "Technology Name not Found";
        return retValue;
    }


    /**
     * Returns a document of the requested query run on i3 collector db
     *
     * @param queryId
     * @param queryName
     * @return the query result document
     */
    public static Document queryI3InstallationDB(String queryId,
                                                 String queryName) throws Exception {

        // Uses the configured pool type and no input values.
        return (queryI3InstallationDB(queryId, queryName, null, null));
    }


    /**
     * Uses the configured pool type with the given input values.
     */
    public static Document queryI3InstallationDB(String queryId,
                                                 String queryName,
                                                 Hashtable<String, String> ht) throws Exception {
        return (queryI3InstallationDB(queryId, queryName, ht, null));
    }

    /**
     * Returns a document of the requested query run on i3 collector db
     *
     * @param queryId
     * @param queryName
     * @param poolConnection - hsql or pw; when null the configured connection pool type is used
     * @param ht             input values if exists
     * @return the query result document
     * @throws Exception
     */
    public static Document queryI3InstallationDB(String queryId,
                                                 String queryName,
                                                 Hashtable<String, String> ht,
                                                 String poolConnection) throws Exception {
        // runningExplicitly only marks the log line when the caller chose the pool type.
        String runningExplicitly = "";
        String poolConn = i3ConnectionPollType;

        if (poolConnection != null) {
            poolConn = poolConnection;
            runningExplicitly = "(explicitly)";
        }

        // Builds the request from the pool type and the shared timeout. Input values from ht are
        // logged only when finer logging is active.
        QueriesBuilder qb = new QueriesBuilder(poolConn, false);

        MetaDataBuilder mtbd = new MetaDataBuilder();

        mtbd.setTimeout(communicationTimeout);

        if (FocalController.rLogger.finerActive()) {
            if (ht != null) {
                Enumeration<?> htEnum = ht.keys();
                StringBuffer sb = new StringBuffer();
                while (htEnum.hasMoreElements()) {
                    String key = (String) htEnum.nextElement();
                    sb.append("\nkey:(");
                    sb.append(key);
                    sb.append(") ");
                    sb.append("value:(");
                    sb.append(ht.get(key));
                    sb.append(")");
                }
                FocalController.rLogger.finer("3503088: Running query:" +
                        queryName + " on " + poolConn + runningExplicitly +
                        " database with values:" + sb.toString());
            } else {
                FocalController.rLogger.finer("3503088: Running query:" +
                        queryName + " on " + poolConn + runningExplicitly +
                        " database");
            }
        }


        // The query is looked up by id and name in in_pu_predefined_queries.xml and run through
        // the focal.
        qb.addPreDefinedRequest(queryId, queryName, null, null,
                "in_pu_predefined_queries.xml", mtbd, ht, null);
        Document xmlDoc = qb.runRequestInFocal();
        // The whole result tree is passed to XmlAnswer.checkNoErrorAllLevels before the document
        // is returned.
        XmlAnswer.checkNoErrorAllLevels(xmlDoc.getRootElement());
        return (xmlDoc);
    }

    //Reads the GUI URL prefix from the proxy url stored in hsql.
    public static void initGuiUrlPrefix() {

        // Always queries hsql explicitly, whatever i3ConnectionPollType is set to.
        Document xmlDoc = null;

        //now try to initialize it
        try {
            xmlDoc = queryI3InstallationDB("1234", "GetProxyUrl", null, "hsql");
        } catch (Exception e) {
            // If the query fails, xmlDoc stays null, so the next block ends in its catch and both
            // messages are logged while GUIUrlPrefix keeps its earlier value.
            FocalController.rLogger.log(2, "3580069", new Object[]{"Error run query number: 1234 in hsql. Links from email actions will not work correctly."});
        }
        try {
            Element xmlRoot = xmlDoc.getRootElement();
            Element xmlRowset = xmlRoot.getChild("rowset");

            List<Element> xmlRowList = null;
            if (xmlRowset != null) {
                xmlRowList = XmlUtility.getChildren(xmlRowset, "row");
            }
            Element xmlRow = null;
            if (xmlRowList != null) {
                for (int i = 0; i < xmlRowList.size(); ++i) {
                    xmlRow = xmlRowList.get(i);
                    // Each row overwrites the prefix, so the INPX_URL of the last row wins; with
                    // no rows the prefix stays unchanged.
                    Util.GUIUrlPrefix = xmlRow.getChild("INPX_URL").getText();
                }
            }
            FocalController.rLogger.log(3, "3580069", new Object[]{"Link to I3 proxy starts with: " + Util.GUIUrlPrefix});
        } catch (Exception ex) {
            FocalController.rLogger.log(2, "3580069", new Object[]{"Error parsing response from hsql from query 1234. Links from email actions will not work correctly."});

        }
    }


    public static final String SCOM_REGISTRY = "scom";
    public static final boolean DEFAULT_RUN_SCOM = false;
    /**
     * Enabled only by scom/run-scom reading "yes" in any case.
     */
    public static boolean pulseRunScom = DEFAULT_RUN_SCOM;

    public static final boolean DEFAULT_RUN_MAIL = false;
    public static boolean pulseRunMail = DEFAULT_RUN_MAIL;
    public static final String DEFAULT_CONTENT_LANGUAGE = "us";
    /**
     * Read from mail/content-language, with "us" as the fallback.
     */
    public static String mailContentLanguage = DEFAULT_CONTENT_LANGUAGE;

    public static final String CONTENT_TYPE_PLAIN = "text/plain";
    public static final String CONTENT_TYPE_HTML = "text/html";
    public static final String DEFAULT_CONTENT_TYPE = CONTENT_TYPE_PLAIN;
    /**
     * The two encoding fields are null when the registry has no value; contentType always ends up
     * holding one of the two CONTENT_TYPE constants.
     */
    public static String contentTransferEncoding;
    public static String contentType;
    public static String encoding;


    /**
     * The mail fields stay null until pulseInit reads them; each then falls back to the DEFAULT_
     * constant beside it.
     */
    public static String mailServer = null;
    public static final String DEFAULT_MAIL_SERVER = "";
    public static String mailPort = null;
    public static final String DEFAULT_MAIL_PORT = "25";
    public static String mailSsl = null;
    public static final String DEFAULT_MAIL_SSL = "false";
    public static String mailFrom = null;
    public static final String DEFAULT_MAIL_FROM = "pulse_manager@company.com";
    public static String mailSubject = null;
    /**
     * The subject templates contain $INSTANCE_NAME, $METRIC_ALERT and $METRIC_NAME.
     */
    public static final String DEFAULT_MAIL_SUBJECT = "Instance $INSTANCE_NAME:$METRIC_ALERT alert was raised for metric $METRIC_NAME";
    public static String mailSubjectForApplicationMetrics = null;
    public static final String DEFAULT_MAIL_SUBJECT_FOR_APPLICATION_METRICS = "Application $INSTANCE_NAME:$METRIC_ALERT alert was raised for metric $METRIC_NAME";

    public static StopFocal stopFocal = new StopFocal();

    //relative path to the user scripts from the intall dir
    public static String USER_PROGRAM_PATH = "./products/pulse/userprograms/";

    //Whether programs may be run on the focal server and on the instance server.
    public static boolean allowRunFocalPrograms = true;
    /**
     * Both flags default to true and stay true unless the registry holds a value other than "yes".
     */
    public static boolean allowRunPointPrograms = true;


    //ignore metricid/items to change
    public static HashMap<String, IsChangedItemsContainer> metricsWithActionsTriggeredOnItems = new HashMap<String, IsChangedItemsContainer>();

    //This is the default interval time for syncronizing time
    //with I3.
    public static final long DEFAULT_I3_SYNC = 86400000L;

    /**
     * Milliseconds. Loaded from general/i3-sync by pulseInit; the default of 86400000 is one day.
     */
    private static long i3SyncInterval = DEFAULT_I3_SYNC;

    //Time offset added to the local clock
    public static long syncOffset = 0L;

    /**
     * 1 * 60000 ms, which is the pause between attempts to reach the infrastructure focal point in
     * pulseInit.
     */
    public static final int WAIT_FOR_INFRA_FOCAL_SLEEP_TIME = 1 * 60000;//A minute


    /**
     * registry constants
     */
    public static final boolean DEFAULT_TRACKING = false;
    /**
     * pulseInit turns tracking on only for "yes", and only then sets LogsPath and opens the
     * tracking files.
     */
    public static boolean pulseTracking = DEFAULT_TRACKING;

    public static final String MOM_REGISTRY = "mom";
    public static final boolean DEFAULT_RUN_MOM = false;
    public static boolean pulseRunMom = DEFAULT_RUN_MOM;

    //mom integration status mapping
    public static HashMap<String, Severity> momSeverityMap = new HashMap<String, Severity>();
    /**
     * Registry element names under mom/severity-map/. The MOM_SEVERITY_VALUE_ constants are the
     * enum texts used as defaults for these keys.
     */
    public static final String MOM_SEVERITY_MAP = "severity-map";
    public static final String MOM_SEVERITY_KEY_CRITICAL_KEY = "critical-key-metric";
    public static final String MOM_SEVERITY_KEY_CRITICAL = "critical";
    public static final String MOM_SEVERITY_KEY_NEAR_CRITICAL = "near-critical";
    public static final String MOM_SEVERITY_KEY_NORMAL = "normal";
    public static final String MOM_SEVERITY_KEY_NOT_SAMPLED = "not-sampled";

    public static final String MOM_SEVERITY_VALUE_SERVICE_UNAVAILABLE = "ServiceUnavailable";
    public static final String MOM_SEVERITY_VALUE_CRITICAL_ERROR = "CriticalError";
    public static final String MOM_SEVERITY_VALUE_ERROR = "Error";
    public static final String MOM_SEVERITY_VALUE_WARNING = "Warning";
    public static final String MOM_SEVERITY_VALUE_SUCCESS = "Success";
    public static final String MOM_SEVERITY_VALUE_INFORMATION = "Information";
    public static final String MOM_SEVERITY_VALUE_UNKNOWN = "Unknown";
}
