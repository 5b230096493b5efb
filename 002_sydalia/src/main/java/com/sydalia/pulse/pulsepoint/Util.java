package com.sydalia.pulse.pulsepoint;

import com.sydalia.pulse.pulseInfra.multiThreads.mtq.MTQConfig;
import com.sydalia.pulse.pulsepoint.reporter.ReporterConfig;
import com.sydalia.pulse.pulsepoint.sampler.Indicator;
import com.sydalia.pulse.pulsepoint.sampler.JKMNode;
import com.sydalia.pulse.pulsepoint.sampler.LoadConfig;
import com.sydalia.pulse.pulsepoint.sampler.SamplingFailure;
import com.sydalia.pulse.pulsepoint.sampler.pdt.PDTConfig;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductConfig;
import com.sydalia.pw.agents.NodeIndicatorObject;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.license.LCClient;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.registry.RegistryElement;
import com.sydalia.shared.util.registry.RegistryRequestBuilder;
import com.sydalia.shared.util.registry.RegistryResponseHandler;
import com.sydalia.shared.util.sentry.SentryIndication;
import com.sydalia.shared.util.time.I3Time;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/****************************************************************************************************/
/**
 *       Utill class, contains utill methods and put access to infrastructure methods,
 *   this methods (putted in functions) can be mocked up in JUnit testing
 *
 */
/****************************************************************************************************/
public class Util {

    /**
     * contains parameters tree of pointParameters file
     */
    private static RegistryElement pointParametersTreeElement = null;

    ////////////////JUNIT Support function arguments values and method calls flags//////////////////////////////////////////

    /** run mode constants */
    public static final int LIVE_MODE = 1;
    public static final int JUNIT_MODE = 2;
    /**
     * Every JUnit-aware method checks this first. Under JUNIT_MODE they record a call flag or
     * return a preset value and skip network, file and process access.
     */
    public static int runMode = LIVE_MODE;
    public static final int DEFAULT_JUNIT_MODE = 1;
    public static final int MANUAL_JUNIT_MODE = 2;
    /**
     * Read only by getI3CommonTime and getStartTime. DEFAULT_JUNIT_MODE gives the real clock and
     * the fixed reference start; MANUAL_JUNIT_MODE returns jUnitCurrentTime and shifts the start
     * by jUnitStartTimeOffset.
     */
    public static int jUnitRunMode = DEFAULT_JUNIT_MODE;

    /**flags to check if a function was called in JUNIT*/
    private static boolean initDataCalled = false;
    private static boolean createLogCalled = false;
    private static boolean waitForI3FocalCalled = false;
    private static boolean loadRegistryCalled = false;
    private static boolean loadPointInstallationIdCalled = false;
    private static boolean checkAnotherPointCalled = false;
    private static boolean sendPointShutdownCalled = false;
    private static boolean kmStopCalled = false;
    private static boolean MTSRegParamCalled = false;

    /**The kmExitCode keeps the exit code of KMStop call in JUNIT*/
    private static int kmExitCode = 0;

    /**The flag returnValueOfCheckAnotherPoint sets the return value in checkAnotherPoint function in JUNIT*/
    private static boolean returnValueOfCheckAnotherPoint = false;

    /**Set throwExceptionOnCheckAnotherPoint to true to create RuntimeException in checkAnotherPoint function under JUNIT */
    private static boolean throwExceptionOnCheckAnotherPoint = false;

    
    /**The MTSRegParam keeps the return value of function getMTSRegParam*/
    private static int MTSRegParamReturnValue = 0;

    /**JUNIT flags for sendAndRecieveXml*/
    private static Document sendAndRecieveXmlDocument = null;

    /**JUNIT flags for sendAndReceiveFocalMessage*/
    private static boolean testSendAndRecieveFocalMessageCalled = false;
    /**
     * Selects the canned reply or exception that sendAndRecieveFocalMessage produces under
     * JUNIT_MODE; the default gives the success reply.
     */
    private static int testMsrKind = Util.TEST_MSR_SUCCESS_XML; // return a successful XML

    /**
     * The XML kinds 5000, 5005 and 6000 are echoed as the response id of the canned reply, while
     * TEST_MSR_XML_UNKNOWN_ID yields id 1003. A value matching none of the constants makes the
     * stub return null.
     */
    public static final int TEST_MSR_SUCCESS_XML = 5000;
    public static final int TEST_MSR_COMM_EXCEPTION = 1;
    public static final int TEST_MSR_TIMEOUT_EXCEPTION = 2;
    public static final int TEST_MSR_XML_UNKNOWN_ID = 3;
    public static final int TEST_MSR_XML_BAD_FORMAT = 5005;
    public static final int TEST_MSR_XML_REJECT = 6000;

    /**Used infra DB names*/
    public static final String PW_DATABASE = "pw";
    public static final String HSQL_DATABASE = "hsql";

    /**Static HashTable saves node licenses to check in JUNIT */
    public static Hashtable<?, ?> HasDbg;
    ////////////////JUNIT Support function arguments values and method calls flags//////////////////////////////////////////

    // End of JUNIT Support


    /** Maximum time to wait for response from i3 InformFocal or InformCC */
    public static int communicationTimeout = 40000;

    /** flag to control use of algorithm to calculate alerts */
    public static boolean alertByAlgorithm = false;

    /** Timeout for sending the Sync report message to Focal      */
    public static int communicationTimeoutForSyncReportToFocal = 0;

    /** Reference start time in GMT (2000-01-02 00:00) */
    private static final long START_TIME_GREENWICH = 946771200000L;

    /**
     * Subtracted from START_TIME_GREENWICH by getStartTime under MANUAL_JUNIT_MODE, so a positive
     * offset moves the start earlier.
     */
    private static long jUnitStartTimeOffset = 0;

    /**
     * Returned as the current time by getI3CommonTime under MANUAL_JUNIT_MODE; it stays 0 until
     * setJUnitCurrentTime is called.
     */
    private static long jUnitCurrentTime = 0;

    /**
     * Holds the last time the calculation of start time was done,
     * we hold a copy in order to recalculate the start time every one hour
     */
    private static long prevStartTimeCalculationTime = 0;
    /** offset of minutes from the start time of the Alerts */
    private static long extraMinutesOffset = 0;

    /** Working Start time */
    private static long startTime = 0;

    /** minimum required password length
    */
    protected static final int PASSWD_MIN = 6;

    /** Maximum bytes used in uuencoded file */
    protected static final int PASSWD_LEN = 1024;

    /** Maximum bytes used in encryption of uudecoded password */
    protected static final int ENCRYP_LEN = 1024;

    /** First & second bytes used in encryption */
    protected static final int ENCRYPT_1 = '\225',
                               ENCRYPT_2 = 'Y';


    /** defines type of change registry opperation  */
    public static final int REGISTRY_REQUEST = 1;

    /** holds the program path */
    public static String USER_PROGRAM_PATH = "./products/pulse/userprograms/";

    /** Contains rLogger and r-Messages utill */
    private static LogServices rLogger = LogWizard.getLogger("com.sydalia.alerts.informpoint", "PU", "PUPNT", true);

    /** defines wether InformPoint will send more than one request to cc at a time
    */
    public static int maxSampleProductApi = 1;

    /** defines wether InformPoint will allow using run program scheduled tasks
    */
    public static boolean allowRunProgram = false;

    /** holds the VDT column field delimiter
    */
    public static String multipleExcludeDelimiter = "@@";

    /** flag contain wether warning message grouping feature is enabled
     */
    public static boolean enableLogTimer = true;

    /** interval for warning message grouping in case that framework is enabled */
    public static long logTimerInterval = 3600000l;

    /** number of millisecond LIS notify thread waits until it checks if the sampling can continue */
    public static long waitForFocalSleep = 60000l;
    /** number of LIS notify fail try attempts until notify fail message will sent to the FocalPoint
     * this number occurs only after the last repetition fail !!! (in "maxFailSendFocalSample" the number of fail sending will occur) */
    public static int maxFailSendFocalSample = 5;

    /** This variable is set accordingly to the file separator used on the current operating system */
    public static String fileSeparator = System.getProperty("file.separator");

    /** contains the unique installation id of the point, this id is received from FocalPoint,
    * this is also called client id
    */
    private static String pointInstallationId = null;

    /** contains the computer name that the pulsePoint installed on it
    */
    private static String pointHostName = null;

    /**
     * Reporter Framework configuration - give default values
     */
    private static ReporterConfig reporterConfig = null;
    /**
     * Pdt and History109 Handler configuration
     */
    private static PDTConfig pdtConfig = null;


    /** Encoding for xml data when sending the data to alerts/FocalPoint (need to be UTF-8 - through XML) */
    private static final String COMM_TO_FP_ENCODING = "UTF-8";

    /**
     *load configuration - holds for every load category timout - this timout needs merging with other time outs
     */
    private static HashMap<String, LoadConfig> loadConfigHashMap = new HashMap<String, LoadConfig>();

    /**
     * Thread count for MTS; it stays 0 until loadRegistryMTS reads max-threads, default 20.
     */
    private static int mtsPoolSize;

    /*
     * holds the configuration of the products e.g in what access kind
     * talk to the cc(hostname access - default, focal access)
     */
    private static ArrayList<ProductConfig> productConfigArrayList = new ArrayList<ProductConfig>();

    /* buffer to save all output of registry and ti write to log only in one log line */
    static private StringBuffer regLogOutput = new StringBuffer("");

    /*flag to control monitor mode */
    static private boolean monitorEnabledFlag = false;

    /**
     * Pool name used by queryI3InstallationDB when no explicit database is given; loadRegistry
     * replaces it with the registry value.
     */
    private static String i3InstallationDataQueryingDB = PW_DATABASE;
    
    // flags indicated whether the current informPoint is the main informPoint of this installation
    private static boolean isMainInformPoint = false;
    
    // timeout to wait for focalpoint to send us a summary sync request, and to handle it
    private static long syncTimeout = 0;
    
    /** Add to MTS timeouts interval in case of MTS managment queue is full              */
    public static long addToMTSTimeoutInterval = 0;
    public static int addToMTSAttempts = 0;

    /** Indicate grey reason support */
    public static boolean supportGrayReson = false;

    /**
     * The three code tables are null until initData runs in live mode, and the get...Name lookups
     * dereference them directly.
     */
    public static Hashtable<String, String> technologyCodes = null;
    public static Hashtable<String, String> productCodes = null;
    public static Hashtable<String, String> installationCodes = null;

    /**
     * Filled by loadRegistry from illegal-characters. securityCheck loops over it, so it must be
     * loaded before any program string is checked.
     */
    public static String[] illeagalChars = null;

    //save last errors details when sending points via xml
    public static final int SEND_AND_RECIEVE_XML_ERROR_INDEX = 0;
    /**
     * SEND_AND_RECIEVE_XML_ERROR_INDEX is the slot in the flags array, and the other constants are
     * the values stored in that slot; the index and NO_ERROR are both 0.
     */
    public static final int SEND_AND_RECIEVE_XML_NO_ERROR = 0;
    public static final int SEND_AND_RECIEVE_XML_TIMEOUT_ERROR = 1;
    public static final int SEND_AND_RECIEVE_XML_COMMUNICATION_ERROR = 2;
    public static final int SEND_AND_RECIEVE_XML_READ_XML = 3;



    /** ////////////////////////////////////////////
     *Functions for managing JUNIT for Util Class
     * /////////////////////////////////////////////*/
    public static boolean getInitDataCalled() {
        // Read-and-clear: returns whether the stub ran since the last read and resets the flag, so
        // a second read returns false unless the method was called again. The other get...Called
        // methods follow the same rule, except getTestSendAndRecieveFocalMessageCalled, which does
        // not reset.
        boolean old = initDataCalled;
        initDataCalled = false;
        return old;
    }

    public static boolean getCreateLogCalled() {
        boolean old = createLogCalled;
        createLogCalled = false;
        return old;
    }

    public static boolean getWaitForI3FocalCalled() {
        boolean old = waitForI3FocalCalled;
        waitForI3FocalCalled = false;
        return old;
    }

    public static boolean getLoadRegistryCalled() {
        boolean old = loadRegistryCalled;
        loadRegistryCalled = false;
        return old;
    }

    public static boolean getLoadPointInstallationIdCalled() {
        boolean old = loadPointInstallationIdCalled;
        loadPointInstallationIdCalled = false;
        return old;
    }

    public static boolean getCheckAnotherPointCalled() {
        boolean old = checkAnotherPointCalled;
        checkAnotherPointCalled = false;
        return old;
    }

    public static boolean getSendPointShutdownCalled() {
        boolean old = sendPointShutdownCalled;
        sendPointShutdownCalled = false;
        return old;
    }

    public static boolean getKMStopCalled() {
        boolean old = kmStopCalled;
        kmStopCalled = false;
        return old;
    }

    public static boolean getMTSRegParamCalled() {
        boolean old = MTSRegParamCalled;
        MTSRegParamCalled = false;
        return old;
    }

    public static StringBuffer getRegLogOutput() {
        return regLogOutput;
    }

    public static long getSyncTimeout() {
        return syncTimeout;
    }

    public static void setIsMainInformPoint(boolean flag) {
        isMainInformPoint = flag;
    }

    public static boolean getIsMainInformPoint() {
        return isMainInformPoint;
    }

    
    /**
     * Does not reset the flag; a test clears it through setTestSendAndRecieveFocalMessageCalled.
     */
    public static boolean getTestSendAndRecieveFocalMessageCalled() {
        return testSendAndRecieveFocalMessageCalled;
    }

    
    public static void setTestSendAndRecieveFocalMessageCalled(boolean flag) {
        testSendAndRecieveFocalMessageCalled = flag;
    }

    
    public static void setTestMsrKind(int test) {
        testMsrKind = test;
    }

    /**
    * This function enecrypts the src string
    * @param src the string that will be enecrypted
    * @return returns the encrypted string
    */
    public static String Encrypt(String src)
    {
        // The output holds two chars per value. c[0] holds the length and c[1..len] the chars, so
        // the result is always 2*len+2 chars long, e.g. 8 chars for a 3-char input. src must hold
        // at least one char, because bSrc[0] is read unconditionally.
        int c[];
        char tar[], bSrc[];
        int len = src.length();

        c = new int[len+2];
        tar = new char[len*2+2];
        bSrc = src.toCharArray();

        // The first two chars use the fixed keys. From the third char on, each char is XORed with
        // the encoded value three slots earlier in c; for the third char that slot is c[0], the
        // length. Decoding therefore has to proceed left to right.
        c[0] = len ^ ENCRYPT_1;
        c[1] = bSrc[0] ^ ENCRYPT_1;
        if(len>1) c[2] = bSrc[1] ^ ENCRYPT_2;
        for (int i=2;i<len;i++)
                c[i+1] = bSrc[i] ^ c[i-2];

        for (int i=0;i<=len;i++)
                {
                // Each value is split into its high and low nibble, and each nibble is ORed into
                // 0x40, which gives letters from '@' to 'O'. Example: 0x3B becomes 'C' (0x43) and
                // 'K' (0x4B). Only the low 8 bits of c[i] are emitted.
                tar[i*2] = (char)(((c[i] & 0xf0) >> 4) | 0x40);
                tar[i*2+1] = (char)((c[i] & 0x0f) | 0x40);
                }
        return new String(tar);
    } // Encipher

    
    /**
     * Set ReporterConfig holding the configuration of the pulse points
     */
    public static void setReporterConfig(ReporterConfig reporterConfigParam) {
        reporterConfig = reporterConfigParam;
    }

    
    /**
     * Get ReporterConfig holding the configuration of the pulse points
     */
    public static ReporterConfig getReporterConfig() {
        return reporterConfig;
    }


    /**
     * Set PDTConfig holding the PDT and History configuration
     */
    public static void setPDTConfig(PDTConfig pdtConfigParam) {
        pdtConfig = pdtConfigParam;
    }

    
    /**
     * Get PDTConfig holding the PDT and History configuration
     */
    public static PDTConfig getPDTConfig() {
        return pdtConfig;
    }

    
    /**
     *  Function that reads registry parameter value,
     * path and tag are search ,
     *  if no value is found null is returned
     * @param path in registry tree
     * @param tag name of the search tag, the tag value is the
     * parameter value
     * @param mandatory when true a missing parameter is logged
     * @return value of the registry parameter or null
     * (if no parameters were retrieved)
     */
    public static String getParam(String path, String tag, boolean mandatory) {
        // The default here is null, so a null return means the parameter was absent.
        // loadRegistryPDT relies on this to keep its own defaults.
        return getParam(path, tag, null, mandatory);
    }

    
    /**
     *  Function that reads registry parameter value,
     * path and tag are search ,
     *  if no value is found the default value is returned
     * @param path in registry tree
     * @param tag name of the search tag, the tag value is the
     * parameter value
     * @param defaultValue returned value in case nothing was found
     * @param mandatory when true a missing parameter is logged
     * @return value of the registry parameter or the default value
     * (if no parameters were retrieved)
     */
    public static String getParam(String path, String tag, String defaultValue, boolean mandatory) {
        // The path is split on '/', and String.split drops trailing empty strings, so "general/"
        // yields ["general"] and "load/very-light/" yields ["load", "very-light"]. A missing
        // element along the path, a missing tag, or a tree not yet loaded by loadRegistry all end
        // in an exception that is caught below and turned into defaultValue.
        try {
            String[] result = path.split("/");
            Element el = pointParametersTreeElement.getChild(result[0]);
            for (int x = 1; x < result.length; x++) {
                el = el.getChild(result[x]);
            }
            Element parm = el.getChild(tag);
            String value = parm.getText();
            return value;
        } catch (Exception e) {
            // Only mandatory lookups are logged; optional ones fall back to the default silently.
            if (true == mandatory) {
                rLogger.log(2, "3503003", new Object[]{path + "_" + tag}, e);
            }
            return defaultValue;
        }
    }

    /**
     * This function returns the exit code of the last KMStop call in JUnit
     */
    public static int getKMExitCode() {
        return kmExitCode;
    }

    /**
     * The KMStop function used to stop immediately: logs the stop
     * message and exits the process when requested
     * @param ExitCode exit code of the point, passed to the exit system call
     * @param Message error message for the stop reason
     * @param exit when set to trun program will exit. False will not exit
     */
    public static void KMStop(int ExitCode, String Message, boolean exit) {
        // Under JUNIT_MODE only the call and the exit code are recorded; nothing is logged and the
        // process keeps running.
        if (runMode == JUNIT_MODE) {
            kmStopCalled = true;
            kmExitCode = ExitCode;
            return;
        }
        try {
            rLogger.log(4, "3503004", new Object[]{Message});
            System.out.flush();
        } catch (Exception excp) {
            System.err.println("Unable to log critical error <" + Message + ">:" + excp.getMessage());
            System.out.flush();
        }
        // With exit false the stop is only logged and control returns to the caller.
        if (true == exit) {
            System.exit(ExitCode);
        }
    }
    
    /**
     * This function is used in JUnit
     *
     * @param document
     */
    public static void setSendAndRecieveXmlDocument(Document document) {
        sendAndRecieveXmlDocument = document;
    }

    /**
     * send given string to given server and port and get an XMl tree of the
     * response
     *
     * @param msgCode the message code
     * @param host the host of the focal
     * @param port the port of the focal
     * @param outData what to send to focal
     * @param loadTimeout the maximum timeout for sending
     * @param productCode what product is used only for logging
     * @return the xml tree of the response or null if not recieved or error
     */
    public static Document sendAndRecieveXml(String msgCode, String host, int port, String outData, long loadTimeout, String productCode) {
        // The one-slot array only fills the flags parameter; the error code written into it is
        // discarded.
        return sendAndRecieveXml(msgCode, host, port, outData, loadTimeout, productCode, new int[1]);
    }

    /**
     * send given string to given server and port and get an XMl tree of the
     * response
     *
     * @param msgCode the message code
     * @param host the host of the focal
     * @param port the port of the focal
     * @param outData what to send to focal
     * @param loadTimeout the maximum timeout for sending
     * @param productCode what product is used only for logging
     * @param flags error flags that contains information of the end try
     * @return the xml tree of the response or null if not recieved or error
     */
    public static Document sendAndRecieveXml(String msgCode, String host, int port, String outData, long loadTimeout, String productCode, int[] flags) {
        // Under JUNIT_MODE the preset document is returned as is and flags is left untouched.
        if (runMode == JUNIT_MODE) {
            return sendAndRecieveXmlDocument;
        }

        // Reset first so a caller reusing the array does not see an old code. Failures caught by
        // the last catch block, such as outData that is not well-formed XML, leave it at NO_ERROR
        // while still returning null.
        flags[SEND_AND_RECIEVE_XML_ERROR_INDEX] = SEND_AND_RECIEVE_XML_NO_ERROR;

        try {
            /* convert outData to an xml-document */
            Document myDoc = null;
            // outData must itself be well-formed XML, since it is parsed before anything is sent.
            myDoc = new SAXBuilder().build(new ByteArrayInputStream(outData.getBytes("UTF-8")));

            /*  get I3 Client data object  */
            ClientData data = new ClientData(myDoc);

            /* build ClientRequestor */
            ClientRequestor requestor = new ClientRequestor(msgCode, host, port);

            /* set the Timeout */
            requestor.setTimeout((int) loadTimeout);

            /* get Response */
            ClientData resp = requestor.sendAndReceive(data);

            Document xmlDoc = null;
            String xmlIn = null;
            try {
                xmlDoc = resp.getReturnedXml();

            } catch (Exception e) {
                // if failed to construct the document from reading the client data - 
                // we will try to construct it manually
                if (rLogger.finerActive()) {
                    rLogger.finer(
                        "3503005: Error getting data from communication by XML. server:("
                        + host + ") port:(" + port + "), trying by input stream:", e);
                }

                // When getReturnedXml throws, the raw stream is read and parsed instead. If that
                // also fails, xmlDoc stays null and the block below reads the stream a second
                // time.
                if (null == xmlDoc) {
                    //if so read input stream and create an xml doc
                    xmlIn = "No XML";
                    try {
                        xmlIn = readDataStream(resp);
                        xmlIn = xmlIn.trim();

                        SAXBuilder builder = new SAXBuilder();
                        // do not resolve external entities of the received XML
                        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        xmlDoc =
                                builder.build(
                                new ByteArrayInputStream(xmlIn.getBytes("UTF-8")));
                    } catch (Exception eg) {
                        // A NullPointerException here is reported as a communication error. Any
                        // other failure is reported as unreadable XML, with the received text in
                        // the log.
                        if (eg instanceof NullPointerException) {
                            flags[SEND_AND_RECIEVE_XML_ERROR_INDEX] = SEND_AND_RECIEVE_XML_COMMUNICATION_ERROR;
                            rLogger.log(2, "3503006", new Object[]{host, new Integer(port), msgCode}, eg);
                        } else {
                            flags[SEND_AND_RECIEVE_XML_ERROR_INDEX] = SEND_AND_RECIEVE_XML_READ_XML;
                            rLogger.log(2, "3503104", new Object[]{host, new Integer(port), msgCode, xmlIn}, eg);
                        }
                        xmlDoc = null;
                    }
                }
            }

            // Also reached when getReturnedXml returned null without throwing; in that case this
            // is the only read of the stream.
            if (null == xmlDoc) {
                //If we failed to construct the xml ver 2. lets try to see the returned bytes to see
                // if they are an xml or not
                //if so read input stream and create an xml doc
                xmlIn = "No XML";
                try {
                    xmlIn = readDataStream(resp);
                    xmlIn = xmlIn.trim();

                    SAXBuilder builder = new SAXBuilder();
                    // do not resolve external entities of the received XML
                    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlDoc =
                            builder.build(
                            new ByteArrayInputStream(xmlIn.getBytes(
                            "UTF-8")));
                } catch (Exception eg) {
                    if (eg instanceof NullPointerException) {
                        flags[SEND_AND_RECIEVE_XML_ERROR_INDEX] = SEND_AND_RECIEVE_XML_COMMUNICATION_ERROR;
                        rLogger.log(2, "3503007", new Object[]{host, new Integer(port), msgCode}, eg);
                    } else {
                        flags[SEND_AND_RECIEVE_XML_ERROR_INDEX] = SEND_AND_RECIEVE_XML_READ_XML;
                        rLogger.log(2, "3503105", new Object[]{host, new Integer(port), msgCode, xmlIn}, eg);
                    }
                    xmlDoc = null;
                }
            }

            return xmlDoc;

        } catch (CommunicationException e) {
            // isInterrupted marks a timeout. The log shows loadTimeout in whole seconds, so 30000
            // appears as 30.
            if (e.isInterrupted()) {
                rLogger.log(2, "3503008", new Object[]{new Long(loadTimeout / 1000), host, new Integer(port), msgCode, productCode}, e);
                flags[SEND_AND_RECIEVE_XML_ERROR_INDEX] = SEND_AND_RECIEVE_XML_TIMEOUT_ERROR;
            } else {
                rLogger.log(2, "3503009", new Object[]{host, new Integer(port), msgCode, productCode}, e);
                flags[SEND_AND_RECIEVE_XML_ERROR_INDEX] = SEND_AND_RECIEVE_XML_COMMUNICATION_ERROR;
            }
            return null;
        } catch (Exception e) {
            rLogger.log(2, "3503010", new Object[]{host, new Integer(port), msgCode}, e);
            return null;
        }
    }

    
    /**
     * Talking to FocalPoint. 
     * <OL>
     *  <LI> creates the ClientData containing the string</LI>
     *  <LI> creates the client requestor</LI>
     *  <LI> send the message and get respnse</LI>
     *  <LI> call read Data stream to analyze response stream</LI>
     *   </OL>
     *
     * @param msgCodeString indicates which request code to send to alerts focal
     * @param outData the string to send
     */
    public static String sendAndRecieveFocalStream(String msgCodeString, String outData) {
        // Uses the shared communicationTimeout, 40000 ms unless changed.
        return sendAndRecieveFocalStream(msgCodeString, outData, communicationTimeout);
    }

    
    /**
     * Talking to FocalPoint. <OL> <LI> creates the ClientData containng the
     * string</LI> <LI> creates the client requestor</LI> <LI> send the message
     * and get respnse</LI> <LI> call read Data stream to analyze respose
     * stream</LI> </OL>
     *
     * @param msgCodeString indicates which request code to send to alerts focal
     * @param outData the string to send
     */
    public static String sendAndRecieveFocalStream(String msgCodeString, String outData, int timeout) {
        
        try {
            //create Client data for the message
            ByteArrayInputStream input = new ByteArrayInputStream(outData.getBytes(COMM_TO_FP_ENCODING));

            // Addressed by product code PF and FP, not by host and port, so no port lookup happens
            // here.
            ClientData data = new ClientData(input);

            //create client requestor and set timeout
            ClientRequestor requestor = new ClientRequestor(msgCodeString, "/product_n_code/PF/FP");

            requestor.setTimeout(timeout);

            //get response
            ClientData resp = requestor.sendAndReceive(data);

            //call read Data stream to analyze respose stream
            String xmlIn = readDataStream(resp);

            return xmlIn;

        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                rLogger.log(2, "3503017", new Object[]{new Integer(timeout / 1000)}, e);
            } else {
                rLogger.log(2, "3503018", e);
            }
            return null;

        } catch (Exception e) {
            rLogger.log(2, "3503019", e);
            return null;
        }
    }

    
    /**
     * Sends the given string to the given host and port and returns the response as a string
     */
    public static String sendAndRecieveStream(String msgCode, String host, int port, String outData, boolean logErrors, int timeout) {
        try {
            /*  get I3 Client data object */
            ByteArrayInputStream input;

            input = new ByteArrayInputStream(outData.getBytes("UTF-8"));

            ClientData data = new ClientData(input);

            ClientRequestor requestor = new ClientRequestor(msgCode, host, port);

            requestor.setTimeout(timeout);

            ClientData resp = requestor.sendAndReceive(data);
            String xmlIn = readDataStream(resp, logErrors);

            return xmlIn;
        } catch (CommunicationException e) {
            // With logErrors false, failures return null silently.
            if (true == logErrors) {
                if (e.isInterrupted()) {
                    rLogger.log(2, "3503020", new Object[] { new Integer( timeout / 1000), host, new Integer(port), msgCode }, e);
                } else {
                    rLogger.log(2, "3503021", new Object[] { new Integer( timeout / 1000), host, new Integer(port), msgCode }, e);
                }
            }
            return null;
        } catch (Exception e) {
            if (true == logErrors) {
                rLogger.log(2, "3503022", new Object[] { host, new Integer(port), msgCode }, e);
            }
            return null;
        }
    }

    
    /**
     * Reads infra server client object data,
     * read all the input stream from the server
     * and return  as a string
     *
     * @param clientData  data to be read
     * @return  the read string to be read
     */
    public static String readDataStream(ServerClassDataInterface clientData) {
        // Init vars
        StringBuffer strBuf = new StringBuffer();
        String sSend = null;
        int size = 1;
        char buff[] = new char[2048];

        try {
            // A null clientData skips reading and returns null.
            if (clientData != null) {
                // Create input stream
                InputStream in = clientData.getInputStream();

                // Connect a reader to do it
                BufferedReader objIn = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));

                // Reads in 2048-char chunks and stops early when a chunk ends with a NUL char, or
                // when "</root>" appears after the first char, so the sender need not close the
                // stream. A "</root>" split across two chunks is still found, because the whole
                // buffer is searched each time.
                while (((size = objIn.read(buff)) > 0) && (size != 0)) {

                    strBuf.append(buff, 0, size);

                    // Check if finished by end of buffer
                    if (buff[size - 1] == 0) {
                        break;
                    }

                    // Check if ended as  part of the XML end
                    if (strBuf.toString().indexOf("</root>") > 0) {
                        break;
                    }


                }

                // Switch to string for return
                sSend = strBuf.toString();

                // Clean up all garbage from the first &lt&quest... (first char if
                //already ><?), and cut the last char - the enter (\n) that returned
                // in the end of the stream.
                int i = sSend.indexOf("<?xml");

                // Junk before the XML declaration is cut, together with the last char. Example:
                // "##<?xml ...</root>\n" becomes "<?xml ...</root>". When the text already starts
                // with "<?xml" (index 0) or has no declaration, nothing is trimmed, not even a
                // trailing newline or NUL.
                if (i > 0) {
                    sSend = sSend.substring(i, sSend.length() - 1);

                }
            }
            if (rLogger.finerActive()) {
                rLogger.finer("3503023:Read data is:" + sSend);
            }
            return sSend;
        } catch (InterruptedIOException e) {
            return sSend; // no problem to return the data
        } catch (Exception e) {
            if (rLogger.finerActive()) {
                rLogger.finer("3503024: Error reading data from communication",
                        e);
            }
            return null;
        }
    }

    
    /**
     * Reads infra server client object data,
     * read all the input stream from the server
     * and return  as a string
     *
     * @param clientData  data to be read
     * @return  the read string to be read
     */
    public static String readDataStream(ClientData clientData) {
        // Init vars
        StringBuffer strBuf = new StringBuffer();
        String sSend = null;
        int size = 1;
        char buff[] = new char[2048];

        try {
            if (clientData != null) {
                // Create input stream
                InputStream in = clientData.getReturnedInputStream();

                // Connect a reader to do it
                BufferedReader objIn = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));

                // Same chunked reading and stop rules as the ServerClassDataInterface variant, but
                // from getReturnedInputStream.
                while (((size = objIn.read(buff)) > 0) && (size != 0)) {

                    strBuf.append(buff, 0, size);


                    // Check if finished by end of buffer
                    if (buff[size - 1] == 0) {
                        break;
                    }

                    // Check if ended as  part of the XML end
                    if (strBuf.toString().indexOf("</root>") > 0) {
                        break;
                    }


                }
                // Switch to string for return
                sSend = strBuf.toString();

                // Clean up all garbage from the first &lt&quest... (first char if
                //already ><?), and cut the last char - the enter (\n) that returned
                // in the end of the stream.
                int i = sSend.indexOf("<?xml");
                // Same trimming rule: only applied when "<?xml" appears after index 0.
                if (i > 0) {
                    sSend = sSend.substring(i, sSend.length() - 1);

                }

                return sSend;
            } else {
                return null;
            }
        } catch (InterruptedIOException e) {
            if (rLogger.finerActive()) {
                rLogger.finer(
                        "3503025: Error reading client data from communication: Interrupted I/O exception\nReceived data :" + sSend, e);
            }
            return null;
        } catch (Exception e) {
            if (rLogger.finerActive()) {
                rLogger.finer(
                        "3503026: Error reading client data from communication\nReceived data: " + sSend, e);
            }
            return null;
        }
    }


    /**
     * Reads infra server client object data,
     * read all the input stream from the server
     * and return  as a string
     *
     * @param clientData  data to be read
     * @return  the read string to be read
     */
    public static String readDataStream(ClientData clientData, boolean logErrors) {
        // Init vars
        StringBuffer strBuf = new StringBuffer();
        String sSend = null;
        int size = 1;
        char buff[] = new char[2048];

        try {
            if (clientData != null) {
                // Create input stream
                InputStream in = clientData.getReturnedInputStream();

                // Connect a reader to do it
                BufferedReader objIn = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));

                // Same reading and trimming as the one-argument ClientData variant; logErrors only
                // controls whether the finer logs below are written.
                while (((size = objIn.read(buff)) > 0) && (size != 0)) {

                    strBuf.append(buff, 0, size);

                    // Check if finished by end of buffer
                    if (buff[size - 1] == 0) {
                        break;
                    }

                    // Check if ended as  part of the XML end
                    if (strBuf.toString().indexOf("</root>") > 0) {
                        break;
                    }


                }
                // Switch to string for return
                sSend = strBuf.toString();

                // Clean up all garbage from the first &lt&quest... (first char if
                //already ><?), and cut the last char - the enter (\n) that returned
                // in the end of the stream.
                int i = sSend.indexOf("<?xml");
                if (i > 0) {
                    sSend = sSend.substring(i, sSend.length() - 1);

                }

                return sSend;
            } else {
                return null;
            }
        } catch (InterruptedIOException e) {
            if (true == logErrors) {
                if (rLogger.finerActive()) {
                    rLogger.finer(
                            "3503027: Error reading client data from communication: Interrupted I/O exception", e);
                }
            }
            return null;
        } catch (Exception e) {
            if (true == logErrors) {
                if (rLogger.finerActive()) {
                    rLogger.finer(
                            "3503028: Error reading client data from communication", e);
                }
            }
            return null;
        }
    }

    
    /**
     * Returns the name of the machine that this point runs on
     * Gets hostname from the SiteConfigParms class.
     *
     * @return a string containing machine name (host name)
     *
     */
    public static String getMyHostName() {
        // Under JUNIT_MODE a fixed name is returned and the cache is not touched.
        if (runMode == JUNIT_MODE) {
            return "EVG";
        }


        // Cached after the first successful lookup. If the lookup throws, the field stays null,
        // null is returned, and the next call tries again.
        if (pointHostName == null) {

            try {
                pointHostName = getNormalName((new SiteConfigParms()).getLocalName());

            } catch (Exception e) {
                rLogger.log(2, "3503029", e);
            }
        }


        return pointHostName;
    }


    /**
     * getXMLFormatedName - Set the Name format from regular to XML
     *
     * @param name the string name
     * @return the name to an XML format
     */
    public static String getXMLFormatedName(String name) {
        // Returns the name unchanged, so registry paths use the plain host name.
        return (name);
    }


    /**
     * getNormalName - Set the Name format from XML to normal
     * <BR> this function will cut the 2 first chars from name under XML format
     *
     * @param aName the string name
     * @return the name to an normal format
     */
    
    
    public static String getNormalName(String aName) {
        // Strips exactly two leading underscores: "__host1" becomes "host1", while "_host1" is
        // returned unchanged.
        if (aName.startsWith("__")) {
            return (aName.substring(2));
        }
        return (aName);
    }

    
    /**
     * Security check to the received from command/program string
     */
    public static String securityCheck(String program) {

        // A null program is treated as empty and yields an empty string.
        if (null == program) {
            program = "";
        }

        program = program.trim(); //delete the spaces from left and right

        if (rLogger.finerActive()) {
            rLogger.finer("3503030: Received program to run (after trim):" + program);
        }

        //security check
        for (int i = 0; i < illeagalChars.length; i++) {
            // The tokens "n" and "r" stand for newline and carriage return, so a registry list can
            // name them with plain letters; as a result the letters n and r themselves can never
            // be listed. Every other token, whatever its length, is replaced by a single "_".
            // Example with the default list: " ls; rm x " becomes "ls_ rm x". illeagalChars must
            // have been loaded by loadRegistry before this runs.
            if (illeagalChars[i].equals("n")) { //\n case
                program = replace(program, "\n", "_");
            } else if (illeagalChars[i].equals("r")) { //\r case
                program = replace(program, "\r", "_");
            } else {
                program = replace(program, illeagalChars[i], "_");
            }
        }
        if (rLogger.finerActive()) {
            rLogger.finer("3503031: Program to run after security checks:" + program);
        }
        return program;
    }

    
    /**
     * Replaces every occurrence of oldStr in srcStr with newStr
     */
    public static String replace(String srcStr, String oldStr, String newStr) {
        String resultStr = "";

        // oldStr must not be empty: indexOf("") is always 0, so the loop would never move forward.
        // The tokens loadRegistry builds with StringTokenizer are never empty. Example:
        // replace("a;b;c", ";", "_") gives "a_b_c". Matches are searched only in the text not yet
        // copied, so newStr is never rescanned.
        int result = srcStr.indexOf(oldStr);


        while (-1 != result) {
            resultStr += srcStr.substring(0, result) + newStr;
            srcStr = srcStr.substring(result + oldStr.length());
            result = srcStr.indexOf(oldStr);
        }
        resultStr += srcStr;
        return resultStr;
    }

    
    /**
     *
     * Tries to load point installation ID several times.
     * In between unsuccesful retires the method will sleep for 60 seconds.
     * The method will try to retrieve installation id retries times.
     * @param retries the number of times to try to get the pointInstallationId
     *
     */
    
    
    public static boolean loadPointInstallationId(int retries) {

        int retriesCounter = 0;
        boolean success = false;

        // retries of 0 or less makes no attempt and returns false. The 60-second sleep also
        // follows the last failed attempt, so retries=3 with no success takes about three minutes.
        // The log shows the attempts left, e.g. 2 after the first of 3 fails.
        while ((retriesCounter++ < retries) && !success) {
            success = loadPointInstallationId();

            if (!success) {
                rLogger.log(4, "3500053", new Object[]{new Integer(60), new Integer(retries - retriesCounter)});

                try {
                    Thread.sleep((long) 60 * 1000);
                } catch (InterruptedException e) {
                    rLogger.log(2, "3503033", e);
                    // An interrupt during the sleep ends the retries at once with false.
                    return false;
                }

            }
        }

        return success;
    }

    
    /**
     * Retrieves local installation id from InformFocal, it will
     * be used to uniquely identify it in other communications.
     * this function also checks that an installation id of the
     * point exists in the db and is not null
     */
    public static boolean loadPointInstallationId() {

        if (runMode == JUNIT_MODE) {
            loadPointInstallationIdCalled = true;
            return true;
        }


        Document xmlDoc = null;
        try {


            Hashtable<String, String> ht = new Hashtable<String, String>();

            ht.put("SERVER_MACHINE_NAME", getMyHostName());
            rLogger.log(4, "3503032", new Object[]{getMyHostName()});

            // Always queries HSQL, not the database set by query-i3-installation-data-from.
            xmlDoc = queryI3InstallationDB("GetKMInstallationId",
                    ht, HSQL_DATABASE);

        } catch (Exception e) {
            rLogger.log(2, "3503033", e);
            return false;
        }

        if (null == xmlDoc) {
            if (rLogger.finerActive()) {
                rLogger.finer("3503034: Recieved no xml as reply from infra executing predefined query:GetKMInstallationId");
            }
            return false;
        }
        
        if (rLogger.finerActive()) {
            String xmlIn = new XMLOutputter().outputString(xmlDoc);
            rLogger.finer("3503035: Recieved xml reply from get InformPoint installation id:" + xmlIn);
        }

        //
        // parse response
        //
        try {

            // Only the first row of the first rowset is read. A missing element throws and returns
            // false, and pointInstallationId keeps its previous value.
            Element xmlRootElement = xmlDoc.getRootElement();
            Element xmlRowsetElement = xmlRootElement.getChild("rowset");
            Element xmlRowElement = xmlRowsetElement.getChild("row");
            pointInstallationId = xmlRowElement.getChild("INSTALLATION_ID").getText();

        } catch (Exception e) {
            rLogger.log(4, "3503036", e);
            return false;
        }

        return true;
    }

    
    public static void setPointInstallationIdSTS() {
        // Sets a fixed id without any query.
        pointInstallationId = "101010";

    }

    /***************************************************
     * return installation id of point
     *
     * @return pointInstallationId global data member
     ****************************************************/
    
    
    public static String getPointInstallationId() {
        return pointInstallationId;
    }

    /**
     * Initialize global data (Not defined by system Paramters)
     * ignore call if in JUnit mode
     */
    
    
    public static void initData() {
        // Under JUNIT_MODE the code tables are not built and stay null.
        if (runMode == JUNIT_MODE) {
            initDataCalled = true;
            return;
        }

        // Rebuilds the path with the platform separator; the initial value uses '/'.
        try {
            //move program path to OS specific
            USER_PROGRAM_PATH = "." + fileSeparator + "products" + fileSeparator + "pulse" + fileSeparator + "userprograms" + fileSeparator;
        } catch (Exception e) {
            rLogger.log(2, "3503037", e);
        }

        // Each call replaces the tables with new ones. A code missing here makes the get...Name
        // helpers return their "not Found" text.
        technologyCodes = new Hashtable<String, String>();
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
        technologyCodes.put("RS", "Sybase Replication Server");
        technologyCodes.put("ST", "Storage");
        technologyCodes.put("TU", "Tuxedo");
        technologyCodes.put("WW", "Web");
        technologyCodes.put("DN", ".NET");
        technologyCodes.put("UD", "DB2");

        productCodes = new Hashtable<String, String>();
        productCodes.put("IS", "Insight");
        productCodes.put("FS", "Inform Foresight");
        productCodes.put("IN", "I3");
        productCodes.put("JE", "Indepth J2EE");
        productCodes.put("OR", "Indepth Oracle");
        productCodes.put("PF", "Inform Alerts FocalPoint");
        productCodes.put("PU", "Inform Alerts InformPoint");
        productCodes.put("PW", "Performance Warehouse");
        productCodes.put("SP", "Indepth SAP");
        productCodes.put("SQ", "Indepth SQL Server");
        productCodes.put("SY", "Indepth Sybase");
        productCodes.put("ST", "SmarTune");
        productCodes.put("VC", "VERITAS VCS");
        productCodes.put("WW", "Indepth Web");
        productCodes.put("DN", "Indepth .NET");
        productCodes.put("UD", "DB2");
        productCodes.put("TP", "TPM");

        installationCodes = new Hashtable<String, String>();
        installationCodes.put("FP", "FocalPoint");
        installationCodes.put("ISJ2E", "Insight J2EE agent");
        installationCodes.put("ISMQ", "Insight MQ agent");
        installationCodes.put("ISOA", "Insight Appl agent");
        installationCodes.put("ISOS", "Insight OS agent");
        installationCodes.put("ISTCP", "Insight Network agent");
        installationCodes.put("ISTUX", "Insight Tuxedo agent");
        installationCodes.put("JECOL", "Indepth J2EE agent");
        installationCodes.put("ORCOL", "Indepth Oracle agent");
        installationCodes.put("ORSMT", "Indepth Oracle Smartune agent");
        installationCodes.put("ORSYC", "Indepth Oracle Symmetric Collector");
        installationCodes.put("PDAGT", "VERITAS Instance Watch agent");
        installationCodes.put("SPCOL", "Indepth SAP agent");
        installationCodes.put("SQCOL", "Indepth SQL Server agent");
        installationCodes.put("SYCOL", "Indepth Sybase agent");
        installationCodes.put("SYREP", "Sybase Replication Server agent");
        installationCodes.put("SQSYC", "SQL Server Symmetric Collector");
        installationCodes.put("VCVCS", "VCS agent");
        installationCodes.put("WWCOL", "Indepth Web agent");
        installationCodes.put("WWINS", "Indepth Web - Instrumentation agent");
        installationCodes.put("WWWEB", "Indepth Web - Filters agent");
        installationCodes.put("PUMIP", "Inform/Alerts InformPoint agent");
        installationCodes.put("PUOSP", "Inform/Alerts InformPoint agent");
        installationCodes.put("VICOL", "Inform/Alerts InformPoint virtual collector agent");
        installationCodes.put("DNCOL", "Indepth .NET - .NET collector");
        installationCodes.put("ASCOL", "Indepth .NET - ASP collector");
        installationCodes.put("UDCOL", "Indepth DB2 agent");

    }


    /**
     *
     * createLog This function creates LOG dir in Alerts, if not exists
     * ignore call if in JUnit mode
     */


    public static void createLog() {
        if (runMode == JUNIT_MODE) {
            createLogCalled = true;
            return;
        }

        try {
            boolean failure = false;
            String sLog =
                    "products" + fileSeparator + "pulse" + fileSeparator +
                    "pulsepoint" + fileSeparator + "log" + fileSeparator;
            File LogDir = new File(sLog);

      /* If it's not exist create it */
            if (!LogDir.exists()) {
                // The path is relative to the working directory. mkdir creates only the last
                // level, so products/pulse/pulsepoint must already exist; otherwise the failure is
                // logged.
                if (!LogDir.mkdir()) {
                    failure = true;

                }
            }
            if (failure == true) {
                rLogger.log(2, "3503037", new Object[]{sLog});
                sLog = "";
            }

        } catch (Exception e) {

            rLogger.log(2, "3503038", e);
        }
    }


    /**
     *
     ******** Check that i3 focal is up ******************** OLD version : without parameter*
     * @return true if message is sent successfully suspend thread until message is sent
     ****************************************************/
    public static boolean waitForI3Focal() {
        if (runMode == JUNIT_MODE) {
            waitForI3FocalCalled = true;
            return true;
        }
        // Integer.MAX_VALUE tries of one minute each, 2147483647 minutes, means this waits until
        // the FocalPoint answers.
        return waitForI3Focal(Integer.MAX_VALUE);
    }


    /**
     *
     *
     ******** Check that i3 focal is up ******* NEW VERSION : with parameter*
     *
     * @param -triesNumber defines number of wanted tries
     *
     * @return false if message not sent after "triesNumber" tries
     *
     * @note function checks message was sent every 1 minute
     ****************************************************/
    
    
    public static boolean waitForI3Focal(int triesNumber) {
        //ignore call if in JUnit mode

        if (runMode == JUNIT_MODE) {
            waitForI3FocalCalled = true;
            return true;
        }

        try {

            boolean isFocalUp = false; //flag to know when Focal is up

            // triesNumber of 0 or less returns false without trying. A failed try sleeps 60 s even
            // when it was the last, so 3 tries that all fail take about 3 minutes.
            for (int counter = 0; (false == isFocalUp) && (counter < triesNumber); counter++) {

                // first, send message to FP and check it is up

                try {
                    CommunicationVerifier verifier = new CommunicationVerifier();
                    verifier.verifyI3FP();
                    isFocalUp = true;
                } catch (CommunicationException ex) {
                    rLogger.log(4, "3503039", ex);
                } catch (Exception e) { //pdt file not found exception or port txt file not found exception
                    rLogger.log(4, "3503040", e);
                }

                if (false == isFocalUp) {
                    //if sending Focal failed go to sleep 1 minute

                    if (rLogger.finerActive()) {
                        rLogger.finer("3503041: infrastructure FocalPoint was not found. waiting for I3FP. Going to sleep for:60000");
                    }

                    // The sleep warning is logged on tries 0, 10, 20 and so on, that is, on the
                    // first failure and then about every ten minutes.
                    if (counter % 10 == 0) {
                        rLogger.log(2, "3503042", new Object[]{new Integer(60)});
                    }

                    //sleep
                    Thread.sleep(60000L);
                } //if
            } //for

            //return isFocalUp (true or false)
            return isFocalUp;

        } catch (Exception e) {
            //Any other unkown Exception
            rLogger.log(2, "3503043", e);
            // Also reached when the sleep is interrupted; the wait then ends with false.
            return false;
        }
    }

    
    public static boolean getMonitorEnabledFlag() {

        return monitorEnabledFlag;
    }


    /**
     * Return DB to query for i3 installation data.
     *
     * @return - DB to query for i3 installation data.
     */
    
    
    public static String getI3InstallationDataQueryingDB() {

        return i3InstallationDataQueryingDB;
    }

    
    /**
     * Get the parameters tree from the registry - registry/products/alerts/pulsepoint/&lt;hostName>
     */
    private static RegistryElement getElementTreeFromI3fp()
    {
        /* Building the request string */
        String fullPath = "registry/products/alerts/pulsepoint/" + getXMLFormatedName(getMyHostName());

        RegistryElement xmlConfigElement;

        // Request id 1 is the only request in this builder, and the response must carry the same
        // id back.
        try {
            /* Creating the RegistryRequestBuilder and initializing it with the address of the
               xml file that will be used to hold the results of the request */
            RegistryRequestBuilder rrb = new RegistryRequestBuilder("./products/pulse/pulsepoint/log/registry_get.xml");

            /* Adding the requests to the array using the Request ID, the registry parameter path and the registry parameter name */
            rrb.addGet(1, fullPath);

            /* Sending the request to i3 Focal and getting back a RegistryResponseHandler */
            RegistryResponseHandler rh = rrb.sendRequestToFocal();

            /* Getting the response to the request we made */
            xmlConfigElement = (RegistryElement)rh.getResponse(1);

            // The response id must match the request id

            if(1 != xmlConfigElement.getAttribute("id").getIntValue()) {
                if(rLogger.finerActive()) {
                    rLogger.finer("3503000:An error occurred during getting registry value:"+fullPath);
                }
                return null;
            }

            // Check if error exists
            RegistryElement xmlErrorElement = (RegistryElement) xmlConfigElement.getChild("error");
            // Unlike loadRegistryProductsControl, a nonzero code here is only logged at finer
            // level. The result then depends on whether the host child is present.
            if(null != xmlErrorElement) {
                // read error number
                xmlErrorElement = (RegistryElement) xmlErrorElement.getChild("code");
                int error = Integer.parseInt(xmlErrorElement.getText());
                if(error != 0) {
                    if(rLogger.finerActive()) {
                        rLogger.finer("3503001: Recieved error: ("+error+") for request of parameter:"+fullPath);
                    }
                }
            }

            // The tree for this point is the child named after the host. It is null when absent,
            // which makes loadRegistry return false.
            xmlConfigElement = (RegistryElement) xmlConfigElement.getChild(getXMLFormatedName(getMyHostName()));
        }
        catch (Exception e) {
            rLogger.log(2, "3503003", new Object[]{fullPath}, e);
            return null;
        }
        return xmlConfigElement;
    }

    /**
     *   This function downloads
     * from the i3fp pulsepoint registry tree
     * @return boolean
     */

    public static boolean loadRegistry()
    {
        if (runMode == JUNIT_MODE) {
            loadRegistryCalled = true;
            return true;
        }

        try {
            /**
             * holds parsed xml tree elements (configuration
             * parameters, of the running pulsePoint)      </br>
             * when one wants to access to parameter dont
             * use pointParametersTreeElement,
             * use util.getParam()
             * static memeber all other functions and all
             * classes can access this tree (but main
             * app point is for which it is intended)     </br>
             */
            pointParametersTreeElement = getElementTreeFromI3fp();
            // The tree must be set before any getParam call below. A null tree would make every
            // lookup fall back to its default, so the load returns false here instead of
            // continuing.
            if (null == pointParametersTreeElement) {
                return false;
            }

            // General parameters
            String commStr, regStr, alertByAlgorithmStr; //string that holds substrings of path taken from registry


            // Each section appends to regLogOutput, which is logged as one message only when the
            // whole load succeeds. The buffer is never cleared, so a second load appends after the
            // first.
            regLogOutput.append("\nGeneral Settings\n----------------\n");

            // The value is in milliseconds; the log shows seconds, so the default 180000 appears
            // as 180.
            commStr = getParam("general/", "communication-timeout-for-sync-report-to-focal", Integer.toString(180000), true);
            if (null != commStr) {
                communicationTimeoutForSyncReportToFocal = Integer.parseInt(commStr);
            } else {
                communicationTimeoutForSyncReportToFocal = 180000;
            } //end else

            regLogOutput.append("    Timeout for sending the Sync Report message to Focal is "
                    + communicationTimeoutForSyncReportToFocal / 1000 + " seconds.\n");

            // Parameter for Pulse-item counting
            alertByAlgorithmStr = getParam("general/", "calculate-alert-by-algorithm", "no", false);
            if (null != alertByAlgorithmStr) {
                // Case-insensitive: "YES", "yes" and "Yes" all turn the algorithm on.
                alertByAlgorithm = alertByAlgorithmStr.equalsIgnoreCase("YES");
            } else {
                alertByAlgorithm = false;
            } //end else

            if (false == alertByAlgorithm) {
                regLogOutput.append("    InformPoint will not use the number of items for metric calculation (the special algorithm is OFF).\n");
            } else {
                regLogOutput.append("    InformPoint will use the number of items for metric calculation (the special algorithm is ON).\n");
            }

            regStr = getParam("general/", "extra-minutes-offset", Long.toString(0), false);
            if (null != regStr) {
                extraMinutesOffset = Long.parseLong(regStr);
            } else {
                extraMinutesOffset = 0;
            }

            regLogOutput.append("    The extra minutes offset = " + extraMinutesOffset + "\n");

            regStr = getParam("general/", "monitor-enabled", "No", false);
            if (null != regStr) {
                // Case-sensitive, unlike calculate-alert-by-algorithm: only "Yes" enables
                // monitoring, and "yes" does not.
                if (regStr.equals("Yes")) {
                    monitorEnabledFlag = true;
                } else {
                    monitorEnabledFlag = false;
                }
            } else {
                monitorEnabledFlag = false;
            }

            regStr = getParam("general/", "query-i3-installation-data-from", "PW", false);
            if (null != regStr) {
                i3InstallationDataQueryingDB = regStr;
            }

            regLogOutput.append("    I3 installation information will be retrieved from " + i3InstallationDataQueryingDB + " database.\n");

            regStr = getParam("general/", "allow-run-programs", "no", false);
            // Case-insensitive match on "yes". Any other value, including "true", leaves running
            // programs disabled.
            if ((null != regStr) && regStr.equalsIgnoreCase("yes")) {
                allowRunProgram = true;
            } else {
                allowRunProgram = false; //just making sure it is false
                //in case somehow the var was changed (no harm in doing this)
            }
            regLogOutput.append("    Enable the user to run programs as os_scripts or actions is set to:" + allowRunProgram + "\n");

            regStr = getParam("general/", "multiple-column-exclude-delimiter", "@@", false);
            multipleExcludeDelimiter = regStr;
            regLogOutput.append("    multiple-column-exclude-delimiter    is set to:" + multipleExcludeDelimiter + "\n");



            regStr = getParam("general/", "enable-log-timer", "true", false);
            if (null != regStr) {
                // Exact match on "true"; "TRUE" or "yes" turn grouping off.
                enableLogTimer = regStr.equals("true");
            }
            regLogOutput.append("        warning message grouping enabled = " + enableLogTimer + "\n");

            regStr = getParam("general/", "log-timer-interval", "3600000", false);
            if (null != regStr) {
                logTimerInterval = Long.parseLong(regStr);
            }
            regLogOutput.append("        warning message grouping every = " + logTimerInterval + " milliseconds" + "\n");



            // The default holds real newline and carriage-return chars as entries, separated by
            // commas.
            regStr = getParam("general/", "illegal-characters", "\\,/,~,;,|,$,<,>,\n,\r", false);
            if (null == regStr) {
                regStr = "\\,/,~,;,|,$,<,>,\n,\r";
            } //end if

            //parsing
            if (regStr == null || regStr.equals("")) {
        //no illegal characters needed for getParam
                illeagalChars = new String[0]; //array size 0
                regStr = ""; //so it doesn't remain null
            } else {
                // Tokens are split on commas only, so a comma can never itself be an illegal
                // character. Empty entries such as ",," are skipped by StringTokenizer.
                StringTokenizer tok = new StringTokenizer(regStr, ",");
                illeagalChars = new String[tok.countTokens()]; //array of right size
                int i = 0;
                while (tok.hasMoreTokens()) {
                    illeagalChars[i] = tok.nextToken();
                    i++;
                }
            }

            //simple replace in order to pront \n and \r well in log
            regStr = regStr.replace('\n', 'n');
            // Both line breaks print as the letter n, so the log entry stays on one line.
            regStr = regStr.replace('\r', 'n');
            regLogOutput.append("    Run Program characters=(" + regStr + ")\n");

            // End general parameters

            // Load parameters
            regLogOutput.append("\nLoad Settings:\n--------------\n");
            // A value that is not a number throws NumberFormatException. That aborts the whole
            // load with false, after the sections above have already taken effect.
            long timeout = 0;
            LoadConfig lc;

            // very-light
            regStr = getParam("load/very-light/", "communication-timeout", "10000", false);
            if (null != regStr) {
                timeout = Long.parseLong(regStr);
                lc = new LoadConfig("very-light", timeout);
                loadConfigHashMap.put("very-light", lc);
            } else {
                timeout = Long.parseLong("10000");
                lc = new LoadConfig("very-light", timeout);
                loadConfigHashMap.put("very-light", lc);

            }
            regLogOutput.append("    very-light/communication-timeout = " + lc.getTimeout() + "\n");

            // light
            regStr = getParam("load/light/", "communication-timeout", "30000", false);
            if (null != regStr) {
                timeout = Long.parseLong(regStr);
                lc = new LoadConfig("light", timeout);
                loadConfigHashMap.put("light", lc);
            } else {
                timeout = Long.parseLong("30000");
                lc = new LoadConfig("light", timeout);
                loadConfigHashMap.put("light", lc);

            }
            regLogOutput.append("    light/communication-timeout = " + lc.getTimeout() + "\n");

            // normal
            regStr = getParam("load/normal/", "communication-timeout", "60000", false);
            if (null != regStr) {
                timeout = Long.parseLong(regStr);
                lc = new LoadConfig("normal", timeout);
                loadConfigHashMap.put("normal", lc);
            } else {
                timeout = Long.parseLong("60000");
                lc = new LoadConfig("normal", timeout);
                loadConfigHashMap.put("normal", lc);

            }
            regLogOutput.append("    normal/communication-timeout = " + lc.getTimeout() + "\n");

            // high
            regStr = getParam("load/high/", "communication-timeout", "120000", false);
            if (null != regStr) {
                timeout = Long.parseLong(regStr);
                lc = new LoadConfig("high", timeout);
                loadConfigHashMap.put("high", lc);
            } else {
                timeout = Long.parseLong("120000");
                lc = new LoadConfig("high", timeout);
                loadConfigHashMap.put("high", lc);

            }
            regLogOutput.append("    high/communication-timeout = " + lc.getTimeout() + "\n");

            // very-high
            regStr = getParam("load/very-high/", "communication-timeout", "240000", false);
            if (null != regStr) {
                timeout = Long.parseLong(regStr);
                lc = new LoadConfig("very-high", timeout);
                loadConfigHashMap.put("very-high", lc);
            } else {
                timeout = Long.parseLong("240000");
                lc = new LoadConfig("very-high", timeout);
                loadConfigHashMap.put("very-high", lc);

            }
            regLogOutput.append("    very-high/communication-timeout = " + lc.getTimeout() + "\n");

            // default
            timeout = Long.parseLong("60000");
            // The default category is fixed at 60000 ms and is not read from the registry.
            // getLoadConfig returns it for any load type not in the map.
            lc = new LoadConfig("default", timeout);
            loadConfigHashMap.put("default", lc);
            regLogOutput.append("    default communication-timeout parameter for load = "
                    + lc.getTimeout() + "\n");
    //End load parameters


            // ReporterConfig App
            regLogOutput.append("\nReporter Config Settings:\n-------------------------\n");

            int keepAliveAttemptsNumber;
            regStr = getParam("reporter/", "keep-alive-attempts-number", "16", false);
            if (null != regStr) {
                keepAliveAttemptsNumber = Integer.parseInt(regStr);
            } else {
                keepAliveAttemptsNumber = Integer.parseInt("16");
            }
            regLogOutput.append("    keep-alive-attempts-number = " + keepAliveAttemptsNumber + "\n");

            long sleppIntervalBetweenAttempts;
            regStr = getParam("reporter/", "sleep-interval-between-attempts", "60000", false);
            if (null != regStr) {
                sleppIntervalBetweenAttempts = Long.parseLong(regStr);
            } else {
                sleppIntervalBetweenAttempts = Long.parseLong("60000");
            }
            regLogOutput.append("    sleep-interval-between-attempts = " + sleppIntervalBetweenAttempts + "\n");

            long reportWorkerSleepInterval;
            regStr = getParam("reporter/", "report-worker-sleep-interval", "60000", false);
            if (null != regStr) {
                reportWorkerSleepInterval = Long.parseLong(regStr);
            } else {
                reportWorkerSleepInterval = Long.parseLong("60000");
            }
            regLogOutput.append("    report-worker-sleep-interval = " + reportWorkerSleepInterval + "\n");

        // ReporterConfig Focal sub app
            // access kinds: 1 = hostname, 2 = focal (default), 3 = installation
            int accessKind = 2;
            // Unknown or absent values fall back to FOCAL-ACCESS (2).
            regStr = getParam("reporter/FP/", "access-kind", "FOCAL-ACCESS", false);
            if (null != regStr) {
                if (regStr.equals("FOCAL-ACCESS")) {
                    accessKind = 2;
                } else if (regStr.equals("HOSTNAME-ACCESS")) {
                    accessKind = 1;
                } else if (regStr.equals("INSTALLATION-ACCESS")) {
                    accessKind = 3;
                } else {
                    accessKind = 2;
                }
            } else {
                accessKind = 2;
            }


            regLogOutput.append("        FP/access-kind = " + ProductConfig.getAccessKindString(accessKind) + "\n");

            // keep alive types: 1 = available, 2 = timed, 3 = regular (default)
            int keepaliveType = 3;
            // Unknown or absent values fall back to regular (3).
            regStr = getParam("reporter/FP/", "keep-alive-type", "regular", false);
            if (null != regStr) {
                if (regStr.equals("available")) {
                    keepaliveType = 1;
                } else if (regStr.equals("regular")) {
                    keepaliveType = 3;
                } else if (regStr.equals("timed")) {
                    keepaliveType = 2;
                } else {
                    keepaliveType = 3;
                }
            } else {
                keepaliveType = 3;
            }
            regLogOutput.append("        FP/keep-alive-type = " + ProductConfig.getAvailabilityKindString(keepaliveType) + "\n");

            int handlingThreads = Integer.parseInt("1");
            regStr = getParam("reporter/FP/", "handling-threads", "1", false);
            if (null != regStr) {
                handlingThreads = Integer.parseInt(regStr);
            }
            regLogOutput.append("        FP/handling-threads = " + handlingThreads + "\n");

            long communicationTimeoutValue = Long.parseLong("10000");
            regStr = getParam("reporter/FP/", "communication-timeout", "10000", false);
            if (null != regStr) {
                communicationTimeoutValue = Long.parseLong(regStr);
            }
            regLogOutput.append("        FP/communication-timeout is = " + communicationTimeoutValue + "\n");

            long keepAliveInterval = Long.parseLong("1000");
            regStr = getParam("reporter/FP/", "keep-alive-interval", "1000", false);
            if (null != regStr) {
                keepAliveInterval = Long.parseLong(regStr);
            }
            regLogOutput.append("        FP/keep-alive-interval = " + keepAliveInterval + "\n");

            int maxFailedSendAttempts = Integer.parseInt("4");
            regStr = getParam("reporter/FP/", "max-failed-send-attempt", "4", false);
            if (null != regStr) {
                maxFailedSendAttempts = Integer.parseInt(regStr);
            }
            regLogOutput.append("        FP/max-failed-send-attempt = " + maxFailedSendAttempts + "\n");

            String keepAliveApi = "NONE";
            regStr = getParam("reporter/FP/", "keep-alive-api", "NONE", false);
            if (null != regStr) {
                keepAliveApi = regStr;
            }
            regLogOutput.append("        FP/keep-alive-api = " + keepAliveApi + "\n");

            String messageCode = "NONE";
            regStr = getParam("reporter/FP/", "message-code", "NONE", false);
            if (null != regStr) {
                messageCode = regStr;
            }
            regLogOutput.append("        FP/message-code = " + messageCode + "\n");

            ProductConfig pfConfig = new ProductConfig(accessKind, "PF", keepaliveType,
                    keepAliveApi, getMyHostName(),
                    messageCode, maxFailedSendAttempts,
                    keepAliveInterval, handlingThreads, null, communicationTimeoutValue);

        // MTQ sub app
            int maxElements = Integer.parseInt("1000");
            regStr = getParam("reporter/MTQ/", "max-elements-allowed", "1000", false);
            if (null != regStr) {
                maxElements = Integer.parseInt(regStr);
            }
            regLogOutput.append("        MTQ/max-elements-allowed = " + maxElements + "\n");

            // Starts true; when the entry is read, only the exact string "true" keeps urgent
            // support on.
            boolean urgentSupport = "true".equals("true");
            regStr = getParam("reporter/MTQ/", "urgent-support", "true", false);
            if (null != regStr) {
                urgentSupport = regStr.equals("true"); //true if received "true" 
        //faluse otherwise
            }
            regLogOutput.append("        MTQ/urgent-support = " + urgentSupport + "\n");

            int regularBulkSize = Integer.parseInt("10");
            regStr = getParam("reporter/MTQ/", "regular-bulk-size", "10", false);
            if (null != regStr) {
                regularBulkSize = Integer.parseInt(regStr);
            }
            regLogOutput.append("        MTQ/regular-bulk-size = " + regularBulkSize + "\n");

            int urgentBulkSize = Integer.parseInt("10");
            regStr = getParam("reporter/MTQ/", "urgent-bulk-size", "10", false);
            if (null != regStr) {
                urgentBulkSize = Integer.parseInt(regStr);
            }
            regLogOutput.append("        MTQ/urgent-bulk-size = " + urgentBulkSize + "\n");

            long regularBulkTimeout = Long.parseLong("10000");
            regStr = getParam("reporter/MTQ/", "regular-bulk-timeout", "10000", false);
            if (null != regStr) {
                regularBulkTimeout = Long.parseLong(regStr);
            }
            regLogOutput.append("        MTQ/regular-bulk-timeout = " + regularBulkTimeout + "\n");

            long urgentBulkTimeout = Long.parseLong("1000");
            regStr = getParam("reporter/MTQ/", "urgent-bulk-timeout", "1000", false);
            if (null != regStr) {
                urgentBulkTimeout = Long.parseLong(regStr);
            }
            regLogOutput.append("        MTQ/urgent-bulk-timeout = " + urgentBulkTimeout + "\n");

            int regularThreadPoolLimit = Integer.parseInt("2");
            regStr = getParam("reporter/MTQ/", "regular-thread-pool-limit", "2", false);
            if (null != regStr) {
                regularThreadPoolLimit = Integer.parseInt(regStr);
            }
            regLogOutput.append("        MTQ/regular-thread-pool-limit = " + regularThreadPoolLimit + "\n");

            int urgentThreadPoolLimit = Integer.parseInt("2");
            regStr = getParam("reporter/MTQ/", "urgent-thread-pool-limit", "2", false);
            if (null != regStr) {
                urgentThreadPoolLimit = Integer.parseInt(regStr);
            }
            regLogOutput.append("        MTQ/urgent-thread-pool-limit = " + urgentThreadPoolLimit + "\n");

            MTQConfig mtq = new MTQConfig(maxElements, urgentSupport,
                    regularBulkSize, urgentBulkSize, regularBulkTimeout,
                    urgentBulkTimeout, regularThreadPoolLimit,
                    urgentThreadPoolLimit);

            // Replaces any ReporterConfig set earlier through setReporterConfig.
            reporterConfig = new ReporterConfig(pfConfig, mtq, keepAliveAttemptsNumber,
                    sleppIntervalBetweenAttempts, reportWorkerSleepInterval);

            // End Reporter App

            //get registry parameter of MTS parameters
            if (false == loadRegistryMTS()) {
                // The sub-loaders run in this order, and the first failure stops the rest. A
                // failing MTS section therefore also leaves products control, PDT, sync, debug and
                // sampling-failure settings unloaded.
                return false;
            }

            // get registry parameter of products control
            if (false == loadRegistryProductsControl()) {
                return false;
            }

            //get registry parameter of PDT and History
            if (false == loadRegistryPDT()) {
                return false;
            }

            // get registry parameter of SYNC
            /////////////////////////////////////////
            regLogOutput.append("\nSYNC Settings:\n--------------\n");

            regStr = getParam("general/sync/", "timeout", "60000", false);
            if (null == regStr) {
                syncTimeout = 60000;
            } else {
                syncTimeout = Long.parseLong(regStr);
            }
            regLogOutput.append("        Sync timeout=" + syncTimeout + "\n");

            // get registry parameters relating debug.
            if (false == loadRegistryDebugSettings()) {
                return false;
            }

            if (false == loadRegistryAndSetSamplingFailure()) {
                return false;
            }


            // Reached only when every section loaded; the early returns above skip this summary
            // log.
            rLogger.log(4, "3503044", new Object[]{regLogOutput});
            ///////// END ///////
        } catch (Exception e) {
            rLogger.log(2, "3503045", e);
            return false;
        }

        return true;
    }

    public static void setReturnValueOfCheckAnotherPoint(boolean retVal) {
        returnValueOfCheckAnotherPoint = retVal;
    }

	public static void setThrowExceptionOnCheckAnotherPoint(boolean throwException) {
		throwExceptionOnCheckAnotherPoint = throwException;
	}

    /**
     *
     * Checks to see if another InformPoint point is already running
     * for this server by sending it a check-up message, ignore call if
     * in JUnit mode (and return the value of setReturnValueOfCheckAnotherPoint())
	 * @return true if another point answered and false otherwise
     */
    
    
    public static boolean checkAnotherPoint() {
        if (runMode == JUNIT_MODE) {
            checkAnotherPointCalled = true;
			// A test can make the stub throw RuntimeException after the call flag is set.
			if (throwExceptionOnCheckAnotherPoint) {
				throw new RuntimeException();
			}
            return returnValueOfCheckAnotherPoint;
        }


        try {

            if (rLogger.finerActive()) {
                rLogger.finer("3503046: Checking if InformPoint is already up by sending communication message");
            }

            // Checking if KM is already running. Sending a message with msgcode
            // PU_KM_PIPE_MSG_CHECK_UP(3000) and reading the response: if no response is received
            // no inform point is running, otherwise the user is informed that it is already up
            String xmlOut = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"SCM\"><request id=\"3000\"/></root>";
            // the pulsepoint port is taken directly from the PU port file
            int port = -1;
            try {
                // A missing PU port file is taken as no other point running, and no check is sent.
                port = Util.getProductPort("PU", true);
            } catch (Exception excp) {
                if (rLogger.finerActive()) {
                    rLogger.finer("3503047: port file port_PU.xml was not found,assume InformPoint isn't running:Please ignore the exception, only for info", excp);
                }
                port = -1;
                return false;
            }

            if (port <= 0) {
                return false;
            }


            try {

                // Errors are not logged (logErrors false), because no reply is the normal outcome
                // when no other point runs.
                String xmlIn = sendAndRecieveStream("pu-point", getMyHostName(), port, xmlOut, false, communicationTimeout);

                if (null == xmlIn) {
                    if (rLogger.finerActive()) {
                        rLogger.finer("3503048: Communication to InformPoint failed - assume no InformPoint is running");
                    }
                    return false;
                }

                // Any non-null reply counts as another running point; its content is not checked.
                rLogger.log(2, "3503049", new Object[]{xmlIn});
                return true;
            } catch (Exception e) {

                if (rLogger.finerActive()) {
                    rLogger.finer("3503050: Communication Exception failed - assume no InoformPoint is running:" + e.getMessage(), e);
                }
                return false;
            }

        } catch (Exception e) {

            rLogger.log(2, "3503051", e);
            return false;
        }
    }


    /**
     * Send XML details of stopping PU to the Alerts FocalPoint
     *    * </BR> Communication is done via XML in the following order:</BR> <OL>  <LI>building the proper XML
     * file
     * <LI>send the XML and expect response ack
     * @return true if message was sucssesfull,false otherwise * */
    
    
    public static boolean sendPointShutdownMessage() {

        if (runMode == JUNIT_MODE) {
            sendPointShutdownCalled = true;
            return true;
        }

        // get the message word xml for shutdown
        String xmlOut = XmlMessage.informPointShutDownXml(getPointInstallationId());
        // pointInstallationId is null if loadPointInstallationId never succeeded, and it is passed
        // on as is.
        if (rLogger.finerActive()) {
            rLogger.finer("3503052: Sending Presice/Inform for Alerts FocalPoint shutdown xml:"+ xmlOut);
        }

        // send it and return focal xml response
        String xmlIn = sendAndRecieveFocalStream("pu-focal", xmlOut);
        // Success only means some reply arrived; its content is not parsed.
        if (null == xmlIn) {
            rLogger.log(4, "3503053", new Object[]{ xmlOut});
            return false;
        }
        if (rLogger.finerActive()) {
            rLogger.finer("3503054: After sending shutdown to Alerts/FocalPoint received the xml:" + xmlIn);
        }
        return true;
    }
    
    
    /**
     * Talking to FocalPoint. 
     * <OL>
     *  <LI> creates the ClientData containing the string</LI>
     *  <LI> creates the client requestor</LI>
     *  <LI> send the message and get respnse</LI>
     *  <LI> call read Data stream to analyze response stream</LI>
     *   </OL>
     *
     * @param msgCodeString indicates which request code to send to alerts focal
     * @param outData the string to send
     * 
     * @throws CommunicationErrorException - for communication failure
     * @throws CommunicationTimeoutException - for communication timeout
     */
    public static String sendAndRecieveFocalMessage(String msgCodeString, String outData) 
			throws CommunicationErrorException, CommunicationTimeoutException{

    	// Under JUNIT_MODE, testMsrKind chooses a canned reply or exception and nothing is sent.
    	if (runMode == JUNIT_MODE) {
            testSendAndRecieveFocalMessageCalled = true;
            switch(testMsrKind) {
                case TEST_MSR_SUCCESS_XML:
                    // return a successful XML
                    return "<?xml version=\"1.0\" encoding = 'UTF-8'?><root><response id=\"5000\"/></root>";
                case TEST_MSR_XML_UNKNOWN_ID:
                    return "<?xml version=\"1.0\" encoding = 'UTF-8'?><root><response id=\"1003\"></response></root>";
                case TEST_MSR_COMM_EXCEPTION:
                    throw new CommunicationErrorException("test communication exception error");
                case TEST_MSR_TIMEOUT_EXCEPTION:
                    throw new CommunicationTimeoutException("test timeout exception error");
                case TEST_MSR_XML_BAD_FORMAT:
                    return "<?xml version=\"1.0\" encoding = 'UTF-8'?><root><response id=\"5005\"/></root>";
                case TEST_MSR_XML_REJECT:
                    return "<?xml version=\"1.0\" encoding = 'UTF-8'?><root><response id=\"6000\"/></root>";

            }
            return null;
		}

        ByteArrayInputStream input;
        try {
            //create Client data for the message
            input = new ByteArrayInputStream(outData.getBytes(COMM_TO_FP_ENCODING));
        }
        catch( UnsupportedEncodingException uee) {

            // Converted to CommunicationErrorException, so callers see only the two declared
            // exception types.
            rLogger.log( 2, "3503055"
                    , new Object[] { COMM_TO_FP_ENCODING}, uee);
            // Convert to communication exception
            throw new CommunicationErrorException( "3503055: Failed to get the encoding of the XML message that will be send:("+
                    COMM_TO_FP_ENCODING + "+)");
        }
        try {
            ClientData data = new ClientData(input);

            //create client requestor and set timeout
            ClientRequestor requestor = new ClientRequestor(msgCodeString, "/product_n_code/PF/FP");

            requestor.setTimeout(communicationTimeout);

            //get response
            ClientData resp = requestor.sendAndReceive(data);

            //call read Data stream to analyze respose stream
            String xmlIn = readDataStream( resp);
            // Unlike sendAndRecieveFocalStream, a missing reply here is an exception, not null.
            if( null == xmlIn) {
                rLogger.log( 2, "3503056");
                throw new CommunicationErrorException("70025:Error: No XML was received while trying to read the returned message from the InformFocal");
            }

            return xmlIn;
        }
        catch(PssInternalException plie) {
            // isTimeoutError decides between the two exception types; every other internal failure
            // becomes CommunicationErrorException.
            if( CommunicationException.isTimeoutError( plie)) {
                rLogger.log( 2, "3503057"
                        , new Object[] { new Integer( communicationTimeout/1000)}, plie);
                throw new CommunicationTimeoutException("99145: Timeout occured while waiting for response from InformFocal");
            }
            rLogger.log( 2, "3503058", plie);
            throw new CommunicationErrorException("99155: Unknown communication error while sending message to the InformFocal");
        }
    }

    
    public static LoadConfig getLoadConfig(String loadType) {
        // Before loadRegistry the map is empty and even "default" is missing, so null is returned.
        if (loadConfigHashMap.containsKey(loadType)) {
            return loadConfigHashMap.get(loadType);
        }
        return loadConfigHashMap.get("default");
    }

    
    public static void setMTSRegParamReturnValue(int value) {
        MTSRegParamReturnValue = value;
    }

    public static int getMTSRegParam() {
        // Under JUNIT_MODE this returns the value from setMTSRegParamReturnValue, which is 0
        // unless set.
        if (runMode == JUNIT_MODE) {
            MTSRegParamCalled = true;
            return MTSRegParamReturnValue;
        }
        return mtsPoolSize;
    }



    public static boolean loadRegistryMTS() {
        try {

            // A parse error logs at level 1 and returns false; values assigned before the error
            // keep their new settings.
            regLogOutput.append("\nMTS Settings:\n-------------\n");
            String regStr = null;
            
    //get trheads num to mts
            mtsPoolSize = Integer.parseInt("20");
            regStr = getParam("mts/", "max-threads", "20", false);
            if (null != regStr) {
                mtsPoolSize = Integer.parseInt(regStr);
            }
            regLogOutput.append("    max-threads = " + mtsPoolSize + "\n");

            //get timeout interval in case mts manage queue is full 
            regStr = getParam("mts/", "timeout-between-tries", "15000", false);
            if (null == regStr) {
                addToMTSTimeoutInterval = 15000;
            } else {
                addToMTSTimeoutInterval = Long.parseLong(regStr);

            }
            regLogOutput.append("    timeout-between-tries = " + addToMTSTimeoutInterval + "\n");

            //get max attempts when trying to send mts manage queue
            regStr = getParam("mts/", "max-failed-attempts", "60", false);
            if (null == regStr) {
                addToMTSAttempts = 60;
            } else {
                addToMTSAttempts = Integer.parseInt(regStr);
            }
            regLogOutput.append("    max-failed-attempts = " + addToMTSAttempts + "\n");


        } catch (Exception e) {
            rLogger.log(1, "3503059", e);
            return false;
        }
        return true;
    }


    public static boolean loadRegistryDebugSettings() {
        try {

            // The section header and the value are added to regLogOutput only when finer logging
            // is active; the setting itself is always applied.
            if (rLogger.finerActive()) {
                regLogOutput.append("\nDebug Settings:\n---------------\n");
            }
            String regStr = null;

    /// methods support in gray reason ?
            regStr = getParam("debug/", "support-grey-reason", "yes", false);
            // The default is "yes", so grey reasons are supported unless the registry says
            // otherwise; matching is case-insensitive.
            if (null != regStr) {
                supportGrayReson = regStr.equalsIgnoreCase("YES");
            } else {
                supportGrayReson = false;
            }
            if (rLogger.finerActive()) {
                regLogOutput.append("    supportGrayReson = " + supportGrayReson + "\n");
            }
            /////////////////end///////////

        } catch (Exception e) {
            if (rLogger.finerActive()) {
                rLogger.finer("3503060: Failed to load registry parameter of debug", e);
            }
            return false;
        }
        return true;
    }

    /**     *  This function gets and sets the configuration of PDT and History109 handler <br>   *  */
    public static boolean loadRegistryPDT() {

        try {


            //read from registry
            regLogOutput.append("\nPDT Settings:\n-------------\n");
            String regStr = null;

  //    pdt configuration from registry
            long historyTimePeriod = 24 * 60; //means one day
            // Uses the lookup without a default, so null means absent and the minute value above
            // stays: 24 * 60 = 1440 minutes is one day, and 12 * 60 = 720 is half a day.
            regStr = getParam("pdt/", "history-time-period", false);
            if (null != regStr) {
                historyTimePeriod = Long.parseLong(regStr);
            }
            regLogOutput.append("    history-time-period = " + historyTimePeriod + "\n");

            long futureTimePeriod = 12 * 60; //means half a day
            regStr = getParam("pdt/", "future-time-period", false);
            if (null != regStr) {
                futureTimePeriod = Long.parseLong(regStr);
            }
            regLogOutput.append("    future-time-period = " + futureTimePeriod + "\n");

            long regularCheckChangesInterval = 24 * 60; //means one day
            regStr = getParam("pdt/", "regular-check-changes-interval", false);
            if (null != regStr) {
                regularCheckChangesInterval = Long.parseLong(regStr);
            }
            regLogOutput.append("    regular-check-changes-interval = " + regularCheckChangesInterval + "\n");

            long inFailureCheckChangesInterval = 15; //means 15 minutes
            regStr = getParam("pdt/", "in-failure-check-changes-interval", false);
            if (null != regStr) {
                inFailureCheckChangesInterval = Long.parseLong(regStr);
            }
            regLogOutput.append("    in-failure-check-changes-interval = " + inFailureCheckChangesInterval + "\n");

            // Replaces any PDTConfig set earlier through setPDTConfig.
            pdtConfig = new PDTConfig(historyTimePeriod, futureTimePeriod,
                    regularCheckChangesInterval, inFailureCheckChangesInterval);
        } catch (Exception e) {
            rLogger.log(1, "3503061", e);
            return false;
        }

        return true;
    }


    /**
     * Function is used only in JUnit when you need to set the sampler param to follow the flow.
     */
    public static ArrayList<ProductConfig> setProductsControlParam(ArrayList<ProductConfig> list) {
        // Returns the previous list; passing it back restores the earlier state.
        ArrayList<ProductConfig> old = productConfigArrayList;
        productConfigArrayList = list;
        return old;
    }


    /**
     * Returns the sampler (products control) configuration
     */
    public static ArrayList<ProductConfig> getProductsControlRegParam() {
        if (runMode == JUNIT_MODE){

        }
        return productConfigArrayList;
    }


    /**
     * @description: loads parameters for sampler from registry
     */
    public static boolean loadRegistryProductsControl() {


        // Fetches the sampler subtree in a request of its own; it does not read the tree loaded by
        // loadRegistry.
        regLogOutput.append("\nProducts Control Settings:\n--------------------------\n");

        String fullPath = "registry/products/alerts/pulsepoint/" + getXMLFormatedName(getMyHostName()) + "/sampler";
        RegistryElement xmlConfigElement;
        try {

            RegistryRequestBuilder rrb =
                    new RegistryRequestBuilder("./products/pulse/pulsepoint/log/registry_get.xml");

            /* Adding the requests to the array using the Request ID, the registry parameter path and the registry parameter name */
            rrb.addGet(1, fullPath);

            /* Sending the request to i3 Focal and getting back a RegistryResponseHandler */
            RegistryResponseHandler rh = rrb.sendRequestToFocal();
            /* Getting the response to the request we made */
            xmlConfigElement = (RegistryElement)rh.getResponse(1);

            // get error (analyse)
            if(1 != xmlConfigElement.getAttribute("id").getIntValue()) {
                rLogger.finer("3503062: An error occurred during getting registry value:" + fullPath);
                return false;
            }
            RegistryElement xmlErrorElement = (RegistryElement) xmlConfigElement.getChild("error");
            if(null != xmlErrorElement) {
                // read error number
                xmlErrorElement = (RegistryElement) xmlErrorElement.getChild("code");
                int error = Integer.parseInt(xmlErrorElement.getText());
                // Here a nonzero error code fails the load, whereas getElementTreeFromI3fp only
                // logs it.
                if(error != 0) {
                    if(rLogger.finerActive()) {
                        rLogger.finer("3503063: Recieved error:(" + error + ") for request of parameter:" + fullPath);
                    }
                    return false;
                }
            }


            xmlConfigElement = (RegistryElement) xmlConfigElement.getChild("sampler");

            // Each child of sampler is one product, and its element name becomes the product code.
            List<?> productsList = xmlConfigElement.getChildren(); //holds product elements, one element per product
            ProductConfig productConfig; //to hold specific product instance params

            for (int j = 0; j < productsList.size(); j++) {

                RegistryElement productElement = (RegistryElement) productsList.get(j);

                String productCode = productElement.getName();
                String logOutput = "";  //holds logOutput for every product

                // access kinds: 1 = hostname (default), 2 = focal, 3 = installation
                int accessKind = 1;
                // An absent access-kind element keeps HOSTNAME-ACCESS (1), but an element with an
                // unknown value gives FOCAL-ACCESS (2).
                RegistryElement regElement = (RegistryElement) productElement.getChild("access-kind");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        if (regStr.equals("FOCAL-ACCESS")) {
                            accessKind = 2;
                        } else if (regStr.equals("HOSTNAME-ACCESS")) {
                            accessKind = 1;
                        } else if (regStr.equals("INSTALLATION-ACCESS")) {
                            accessKind = 3;
                        } else {
                            accessKind = 2;
                        }
                    } else {
                        accessKind = 2;
                    }
                }

                logOutput = logOutput + "    access-kind = " + ProductConfig.getAccessKindString(accessKind) + "\n";

                // keep alive types: 1 = available, 2 = timed, 3 = regular (default)
                int keepaliveType = 3;
                regElement = (RegistryElement) productElement.getChild("keep-alive-type");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        if (regStr.equals("available")) {
                            keepaliveType = 1;
                        } else if (regStr.equals("regular")) {
                            keepaliveType = 3;
                        } else if (regStr.equals("timed")) {
                            keepaliveType = 2;
                        } else {
                            keepaliveType = 3;
                        }
                    } else {
                        keepaliveType = 3;
                    }
                }
                logOutput = logOutput + "    keep-alive-type = " + ProductConfig.getAvailabilityKindString(keepaliveType) + "\n";

                // Each missing element keeps the default shown. A value that is not a number
                // throws and fails the whole products load.
                int handlingThreads = Integer.parseInt("1");
                regElement = (RegistryElement) productElement.getChild("handling-threads");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        handlingThreads = Integer.parseInt(regStr);
                    }
                }
                logOutput = logOutput + "    handling-threads = " + handlingThreads + "\n";


                long communicationTimeoutValue = Long.parseLong("10000");
                regElement = (RegistryElement) productElement.getChild("communication-timeout");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        communicationTimeoutValue = Long.parseLong(regStr);
                    }
                }
                logOutput = logOutput + "    communication-timeout = " + communicationTimeoutValue + "\n";

                long keepAliveInterval = Long.parseLong("1000");
                regElement = (RegistryElement) productElement.getChild("keep-alive-interval");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        keepAliveInterval = Long.parseLong(regStr);
                    }
                }
                logOutput = logOutput + "    keep-alive-interval = " + keepAliveInterval + "\n";

                int maxFailedSendAttempts = Integer.parseInt("4");
                regElement = (RegistryElement) productElement.getChild("max-failed-send-attempt");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        maxFailedSendAttempts = Integer.parseInt(regStr);
                    }
                }
                logOutput = logOutput + "    max-failed-send-attempt = " + maxFailedSendAttempts + "\n";

                String keepAliveApi = "NONE";
                regElement = (RegistryElement) productElement.getChild("keep-alive-api");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        keepAliveApi = regStr;
                    }
                }
                logOutput = logOutput + "    keep-alive-api = " + keepAliveApi + "\n";

                String messageCode = "NONE";
                regElement = (RegistryElement) productElement.getChild("message-code");
                if (null != regElement) {
                    String regStr = regElement.getText();
                    if (null != regStr) {
                        messageCode = regStr;
                    }
                }
                logOutput = logOutput + "    message-code = " + messageCode + "\n";
                regLogOutput.append("Sampler registry settings for " + productCode + " are: \n" + logOutput);
                productConfig = new ProductConfig(accessKind, productCode,
                        keepaliveType,
                        keepAliveApi, getMyHostName(),
                        messageCode, maxFailedSendAttempts,
                        keepAliveInterval, handlingThreads, null, communicationTimeoutValue);

                // Products are appended and the list is not cleared first, so a second load adds
                // every product again.
                productConfigArrayList.add(productConfig);
            }

        } catch (Exception e) {
            rLogger.log(4, "3503064", e);
            return false;
        }
        return true;
    }

    /**
     * Sends a keep alive XML to a product by the given access kind and checks the response
     *
     * @param accessKind 1 = hostname, 2 = focal, 3 = installation access
     * @param serverName
     * @param productCode
     * @param messageCode
     * @param keepAliveAPI
     * @param installationId
     * @param timeOut
     * @return true if a response without errors was received
     */
    public static boolean sendXMLTest(int accessKind,
            String serverName, String productCode,
            String messageCode, String keepAliveAPI,
            String installationId, long timeOut) {

        Document xmlDoc = null;
        int port = -1;
        // 1 sends to the product's own port on serverName, 2 routes through the product's
        // FocalPoint, and 3 routes by installation id. Any other value returns false without
        // sending.
        switch (accessKind) {
            case 1:
                try {
                    port = getProductPort(productCode, true);
                } catch (Exception e) {
                    rLogger.log(4, "3503065", new Object[]{getProductName(productCode)});
                    return false;
                }

                if (rLogger.finerActive()) {
                    rLogger.finer("3503066: Sending XML test by Hostname access: messageCode :(" + messageCode +
                            ") serverName: (" + serverName + ") port: (" + port + ") keepAliveAPI: (" + keepAliveAPI + ")");
                }
                // Hostname access goes through sendAndRecieveXml, which parses the keep-alive text
                // as XML before sending.
                xmlDoc = sendAndRecieveXml(messageCode, serverName, port, keepAliveAPI, timeOut, productCode);
                break;

            case 2:
                if (rLogger.finerActive()) {
                    rLogger.finer("3503067: Sending XML test by Focal access: productCode: (" + productCode + ") keepAliveAPI: (" + keepAliveAPI + ")");
                }
                xmlDoc = sendAndReceiveByProductFocal(productCode, messageCode, keepAliveAPI, timeOut);
                break;

            case 3:
                if (rLogger.finerActive()) {
                    rLogger.finer("3503068: Sending XML test by Installation access: messageCode: (" + messageCode + ") installationId: (" + installationId + ") keepAliveAPI: (" + keepAliveAPI + ")");
                }
                xmlDoc = sendAndReceiveByInstallationId(messageCode, installationId, keepAliveAPI, timeOut);
                break;

            default:
                return false;
        }

        if (null == xmlDoc) {
            rLogger.log(2, "3503069", new Object[]{messageCode, getProductName(productCode)});
            return false;
        }

        if(rLogger.finerActive()) {
            String xmlIn = new XMLOutputter().outputString(xmlDoc);
            rLogger.finer("3503070: Returned xml document from the keep alive check is:"+xmlIn);
        }

        // A reply counts as healthy only when isXmlErrorsFound finds no error; a reply with no
        // error tags at all fails there.
        if (true == isXmlErrorsFound(xmlDoc)) {
            return false;
        }
        return true;
    }


    /**
     * This functions sent the given XML to the given installationId
     *
     *
     * @param msgCode
     * @param installationId
     * @param keepAliveAPI
     * @param timeout
     * @return xmlDoc
     */
    public static Document sendAndReceiveByInstallationId(String msgCode, String installationId, String keepAliveAPI, long timeout) {
        try {
            // keepAliveAPI is sent as raw bytes without being parsed, unlike in
            // sendAndReceiveByProductFocal.
            ByteArrayInputStream input = new ByteArrayInputStream(keepAliveAPI.getBytes("UTF-8"));
            ClientData data = new ClientData(input);

            ClientRequestor requestor = new ClientRequestor(msgCode,
                    "/install_id/" + installationId);

            requestor.setTimeout((int) timeout);

            ClientData resp = requestor.sendAndReceive(data);
            String xmlIn = readDataStream(resp);

            if (null == xmlIn) {
                rLogger.log(2, "3503072", new Object[]{installationId});
                return null;
            }

            try {
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities of the received XML
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(new ByteArrayInputStream(xmlIn.getBytes("UTF-8")));
                return doc;
            } catch (Exception e) {
                rLogger.log(2, "3503071", new Object[]{xmlIn});
                return null;
            }

        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                rLogger.log(2, "3503073", new Object[]{new Long(timeout / 1000), installationId}, e);
            } else {
                rLogger.log(2, "3503074", new Object[]{installationId}, e);
            }
            return null;
        } catch (Exception e) {
            rLogger.log(2, "3503075", new Object[]{installationId}, e);
            return null;
        }
    }

    /**
     * This functions sent the given XML to the given Focal
     *
     * @param productCode
     * @param msgCode
     * @param keepAliveAPI
     * @param timeout
     * @return the response document or null
     */
    public static Document sendAndReceiveByProductFocal(String productCode, String msgCode, String keepAliveAPI, long timeout) {
        try {
            ByteArrayInputStream input = new ByteArrayInputStream(keepAliveAPI.getBytes("UTF-8"));
            SAXBuilder docBuilder = new SAXBuilder();
            // The keep-alive text must be well-formed XML here. A parse failure lands in the last
            // catch block and returns null.
            Document document = docBuilder.build(input);
            ClientData data = new ClientData(document);

            ClientRequestor requestor = new ClientRequestor(msgCode,
                    "/product_n_code/"+ productCode+"/FP");

            requestor.setTimeout((int) timeout);

            ClientData resp = requestor.sendAndReceive(data);
            String xmlIn = readDataStream(resp);

            if (null == xmlIn) {
                rLogger.log(2, "3503077", new Object[]{getProductName(productCode)});
                return null;
            }

            try {
                SAXBuilder builder = new SAXBuilder();
                // do not resolve external entities of the received XML
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(new ByteArrayInputStream(xmlIn.getBytes("UTF-8")));
                return doc;
            } catch (Exception e) {
                rLogger.log(2, "3503076", new Object[]{getProductName(productCode), xmlIn});
                return null;
            }

        } catch (CommunicationException e) {
            if (e.isInterrupted()) {
                rLogger.log(2, "3503078", new Object[]{new Long(timeout / 1000), getProductName(productCode), msgCode, productCode}, e);
            } else {
                rLogger.log(2, "3503079", new Object[]{productCode, msgCode, getProductName(productCode)}, e);
            }
            return null;
        } catch (Exception e) {
            rLogger.log(2, "353080", new Object[]{new Long(timeout / 1000), productCode, msgCode, productCode}, e);
            return null;
        }
    }


    /**
     * This function gets the error code from an error element
     *
     * @param errorElement
     * @return error code after reporting the error
     */
    private static int getErrorCodeFromErrorElement(Element errorElement) {
        Element codeElement = errorElement.getChild("code");

        // A missing code element returns -1, the same value isXmlErrorsFound uses for a missing
        // error element, so both cases are scored alike.
        if (codeElement == null) {
            if (rLogger.finerActive()) {
                rLogger.finer("3503081");
            }
            return -1;
        }

        // A code that is not a number throws NumberFormatException to the caller. Only positive
        // codes are logged; 0 and negative codes return silently.
        int code = Integer.parseInt(codeElement.getText());
        if (code > 0) {
            Element descriptionElement = errorElement.getChild("description");

            if (null == descriptionElement) {
                rLogger.log(2, "3503082", new Object[]{
                            new Integer(code), "No error description found"});
            } else {
                rLogger.log(2, "3503102", new Object[]{
                            new Integer(code), descriptionElement.getText()});
            }
        }

        return code;
    }

    /**
     * Checks the rowsets and first rowset error codes of a keep alive response
     *
     * @param xmlDoc
     * @return true if an error was found
     */
    public static boolean isXmlErrorsFound(Document xmlDoc) {

        if(rLogger.finerActive()) {
            String xmlIn = new XMLOutputter().outputString(xmlDoc);
            rLogger.finer("3503084:Checking the returned xml from the keep alive check:"+xmlIn);
        }

        //
        // parse response
        //
        try {

            // The root is treated as the rowsets element. Its own error tag and the first rowset's
            // error tag are combined by the decision below.
            Element rowsetsElement = xmlDoc.getRootElement();

            int rowsetsError;

            Element errorElement = null;

            errorElement = rowsetsElement.getChild("error");

            if (errorElement == null) {
                if (rLogger.finerActive()) {
                    rLogger.finer("3503085: ROWSESTS tag \"error\" was not found when reading xml coming from product's keep alive response.");
                }
                rowsetsError = -1;

            } else {
                rowsetsError = getErrorCodeFromErrorElement(errorElement);
            }

            List<?> rowsetList = rowsetsElement.getChildren("rowset");

            int rowsetError;

            // Only the first rowset is checked and later rowsets are ignored. No rowset at all is
            // scored like a missing error tag (-1).
            if (rowsetList.size() == 0) {
                rowsetError = -1; //rowset tag not found
            } else {

                Element firstRowsetElement = (Element) rowsetList.get(0);
                errorElement = null;

                errorElement = firstRowsetElement.getChild("error");

                if (errorElement == null) {
                    if (rLogger.finerActive()) {
                        rLogger.finer("3503086: ROWSEST tag \"error\" was not found when reading xml coming from product's keep alive response.");
                    }
                    rowsetError = -1;
                } else {
                    rowsetError = getErrorCodeFromErrorElement(errorElement);
                }
            }

            // With -1 meaning no error tag, a positive root code is always an error. Without a
            // root code, only a first-rowset code of exactly 0 passes, so a reply with no error
            // tags at all counts as an error. With a root code of 0, or a negative other than -1,
            // only a positive rowset code is an error. Examples: root 0 with no rowset gives
            // false; no root tag with rowset 0 gives false; no tags at all gives true; root 0 with
            // rowset 3 gives true.
            if (rowsetsError > 0) {
                return true;
            } else if (rowsetsError == -1) {
                if (rowsetError != 0) {
                    return true;
                } else {
                    return false;
                }
            } else if (rowsetError <= 0) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            rLogger.log(2, "3503087", e);
            // Any parse failure, including a code that is not a number, counts as an error.
            return true;
        }
    }


    /**
* Runs a predefined query on the hsql database in the focal.
* @return Document
* @param queryName indicates which query to run , 
* @param ht HashTable of query’s parameters
* @throws Exception - for all internal failures
*/
    public static Document hsqlQuery(String queryName, Hashtable<String, String> ht) throws Exception {

        QueriesBuilder qb;
        // Always uses the HSQL pool and always runs with runRequestInFocal, whatever machine this
        // is; queryI3InstallationDB instead chooses between running locally and sending.
        qb = new QueriesBuilder(HSQL_DATABASE, false);

        MetaDataBuilder mtbd = new MetaDataBuilder();
        mtbd.setTimeout(Util.communicationTimeout);

        if (rLogger.finerActive()) {
            Enumeration<String> htEnum = ht.keys();
            StringBuffer sb = new StringBuffer();
            while (htEnum.hasMoreElements()) {
                String key = htEnum.nextElement();
                sb.append("\nkey:(" + key + ") ");
                sb.append("value:(" + ht.get(key) + ")");
            }


            rLogger.finer("3503088: Running query:" + queryName + " with values:" + sb.toString());
        }

        qb.addPreDefinedRequest("500", queryName, null, null,
                "in_pu_predefined_queries.xml", mtbd, ht, null);

        Document xmlDoc = qb.runRequestInFocal();

        return xmlDoc;
    }
    /* End - hql */


    /**
* Runs a predefined query on the Infra database configured for i3 installation data.
* @return Document
* @param queryName indicates which query to run , 
* @param ht HashTable of query’s parameters
* @throws Exception - for all internal failures
*/
    public static Document queryI3InstallationDB(String queryName, Hashtable<String, String> ht) throws Exception {
        // Null selects the database set by query-i3-installation-data-from.
        return queryI3InstallationDB(queryName, ht, null);
    }


    /**
* Runs a predefined query on the Infra database.
* @return Document
* @param queryName indicates which query to run , 
* @param ht HashTable of query’s parameters
* @param poolConnection database to query, null for the configured one
* @throws Exception - for all internal failures
*/
    public static Document queryI3InstallationDB(String queryName,
            Hashtable<String, String> ht, String poolConnection) throws Exception {
        Document xmlDoc = null;
        QueriesBuilder qb;
        String runningExplicitly = "";

        String poolConn = getI3InstallationDataQueryingDB();
        // An explicit pool overrides the configured one and is marked "(explicitly)" in the finer
        // log.
        if (poolConnection != null) {
            poolConn = poolConnection;
            runningExplicitly = "(explicitly)";
        }

        qb = new QueriesBuilder(poolConn, false);

        MetaDataBuilder mtbd = new MetaDataBuilder();
        mtbd.setTimeout(Util.communicationTimeout);

        if (rLogger.finerActive()) {
            Enumeration<String> htEnum = ht.keys();
            StringBuffer sb = new StringBuffer();
            while (htEnum.hasMoreElements()) {
                String key = htEnum.nextElement();
                sb.append("\nkey:(" + key + ") ");
                sb.append("value:(" + ht.get(key) + ")");
            }


            rLogger.finer("3503088: Running query:" + queryName + " on " + poolConn + runningExplicitly + " database with values:" + sb.toString());
        }

        qb.addPreDefinedRequest("500", queryName, null, null,
                "in_pu_predefined_queries.xml", mtbd, ht, null);

        // run locally on the i3 FocalPoint machine, otherwise send to the focal
        if (new SiteConfigParms().isI3fpMachine()) {
            xmlDoc = qb.runRequestInFocal();
        } else {
            xmlDoc = qb.sendRequestToFocal();
        }

        return xmlDoc;
    }


    /**
     *
     * Gets the port of a product by it's productCode.
     * calls getProductPort(nodeProduct,true)
     * @param nodeProduct The string code of the product
     */
    
    
    public static int getProductPort(String nodeProduct) throws CommunicationException {
        // refresh is ignored, so both overloads behave the same.
        return getProductPort(nodeProduct, true);
    }

    /**
     *
     * Gets the port of a product by it's productCode.
     * @param nodeProduct The string code of the product
     * @param refresh not used
     */
    public static int getProductPort(String nodeProduct, boolean refresh) throws CommunicationException {

        // Under JUNIT_MODE the port is always 0. checkAnotherPoint treats a port of 0 or less as
        // no point running.
        if (runMode == JUNIT_MODE) {
            return 0;
        }


        PortsData portsData = new PortsData();
        int nodeProductPort;

        // PD uses the Oracle (OR) port
        if (nodeProduct.equalsIgnoreCase("PD")) {
            nodeProductPort = portsData.getProductPort("OR");
        } else {
            nodeProductPort = portsData.getProductPort(nodeProduct);
        }


        return nodeProductPort;
    }

    public static void setJUnitCurrentTime(long currentTime) {
        jUnitCurrentTime = currentTime;
    }

    /**
*
* Returns the i3 common time
*/
    public static long getI3CommonTime() {

//ignore call if in JUnit mode
        if (runMode == JUNIT_MODE) {
            if (jUnitRunMode == DEFAULT_JUNIT_MODE) {
                return System.currentTimeMillis();
            } else {
                return jUnitCurrentTime;
            }
        }


        return (I3Time.getTime());
    }

    /**
*
* Returns the offset from I3 common time
*/
    
    
    public static long I3TimeOffset() {

//ignore call if in JUnit mode
        if (runMode == JUNIT_MODE) {
            // No offset under JUNIT_MODE, whatever jUnitRunMode is.
            return 0;
        }
        return (I3Time.getOffsetMilliseconds());
    }


    private static long getGMTtoLocalTimeZoneOffset(long nowGMT) {
        TimeZone timeZone = TimeZone.getDefault();
        // The timezone has a preference to it's raw offset
        // than it's daylight offset, so add the DST time only
        // if it is for the current day.
        long offset = 0;
        // Uses the JVM default zone. Example: a UTC+1 zone that is in daylight time at nowGMT
        // gives 3600000 + 3600000 = 7200000 ms.
        if (timeZone.inDaylightTime(new Date(nowGMT))) {
            offset = timeZone.getRawOffset() + getDSTSavings(timeZone);
        } else {
            offset = timeZone.getRawOffset();
        }
        return offset;
    }

    private static int getDSTSavings(TimeZone timeZone) {
        if (!timeZone.useDaylightTime()) {
            return 0;
        }
        // assume one hour of daylight saving
        return 3600000;
    }

    public static void setJUnitStartTimeOffset(long offset) {
        jUnitStartTimeOffset = offset;
    }

    /**
* Function calculates point start time as a daily zero i3 GMT time
* and returns it
*/
    public static long getStartTime() {

        if (runMode == JUNIT_MODE) {
            if (jUnitRunMode == DEFAULT_JUNIT_MODE) {
                return START_TIME_GREENWICH;
            } else {
                return START_TIME_GREENWICH - jUnitStartTimeOffset;
            }
        }

        long nowGMT = getI3CommonTime();
        // The start time is recomputed at most once per clock hour. prevStartTimeCalculationTime
        // starts at 0, so the first call always computes. After that it is floored to the hour: a
        // calculation at 10:25 stores 10:00, and the next one happens at the first call from 11:00
        // on. This is how a daylight-saving switch reaches startTime within the hour.
        if (nowGMT - prevStartTimeCalculationTime >= 3600000) {
            //calculate offset between GMT and I3 time-
            //the important information is the local time zone
            long offset = getGMTtoLocalTimeZoneOffset(nowGMT);

            // calculate daylight saving information
            long calculatedStartTime = START_TIME_GREENWICH - (offset + (extraMinutesOffset * 60 * 1000));

            // Subtracting the local offset turns the GMT midnight reference into local midnight,
            // and extra-minutes-offset moves it earlier still. Example: UTC+3 (10800000 ms) with
            // 30 extra minutes (1800000 ms) gives 946771200000 - 12600000 = 946758600000.
            if (calculatedStartTime != startTime) {
                if (rLogger.finerActive()) {
                    rLogger.finer(
                            "3503089: Start Time has been changed. old milis:" + startTime + " new milis:" + calculatedStartTime +
                            " new date:" + new Date(calculatedStartTime).toString());
                }
                startTime = calculatedStartTime;
            }

            // Keep the current calculation time in an hour accuracy
            // that's all we need.
            prevStartTimeCalculationTime = (nowGMT / 3600000) * 3600000;
        }

        return startTime;
    }


/**
 *  This function creates the ALERTS sentry file
 */
    public static void createSentryFile() {
        if (runMode == JUNIT_MODE) {
            return;
        }

        // Create and remove use the same names and stuck-recovery id, so deleteSentryFile removes
        // the file this creates.
        SentryIndication indicationFile = new SentryIndication("pulse", "PU", "PUPNT");
        indicationFile.useStuckRecovery("pspu_point");
        indicationFile.create();
    }

/**
*  This function deletes the ALERTS sentry file 
*/
    public static void deleteSentryFile() {
        if (runMode == JUNIT_MODE) {
            return;
        }

        SentryIndication indicationFile = new SentryIndication("pulse", "PU", "PUPNT");
        indicationFile.useStuckRecovery("pspu_point");
        indicationFile.remove();
    }


    /**
* Talking to Infra database. 
* <OL>
*  <LI> Send query to find who is the alerts focal server</LI>
*  <LI>Set the global variable isMainInformPoint according to whether this point is declared to be the main InformPoint </LI>
*
*  </OL>
* @return true - if the informPoint on which the function run is the main informPoint
* for this installation
* @throws InformPointException -  in case we couldn't get the server name for the main informFocal
*/
    
    
    public static boolean checkMainInformPoint() throws InformPointException {
        if (runMode == JUNIT_MODE) {
            // Under JUNIT_MODE this returns true without setting isMainInformPoint.
            return true;
        }
        Document xmlDoc;
        String focalServerName;
        boolean mainInformPoint = false;
        String xmlIn;

        try {

            Hashtable<String, String> ht = new Hashtable<String, String>();
            // Queried on HSQL explicitly; the empty table passes no query parameters.
            xmlDoc = queryI3InstallationDB("GetInformFocalServer",
                    ht, HSQL_DATABASE);

        } catch (Exception e) {
            rLogger.log(2, "3503090", e);
            throw new InformPointException("Error getting the Alerts/InformFocal server name from infra DB, while running query: GetInformFocalServer");
        }

        if (null == xmlDoc) {
            rLogger.log(2, "3503091");
            throw new InformPointException("Recieved no xml as reply from infra executing predefined query:GetInformFocalServer");
        }

        xmlIn = new XMLOutputter().outputString(xmlDoc);

        if (rLogger.finerActive()) {
            rLogger.finer("3503092: Recieved xml reply from query GetInformFocalServer:" + xmlIn);
        }

        //
        // parse response
        //
        try {

            // Only the first row counts. A missing rowset, row or SERVER_NAME becomes an
            // InformPointException carrying the raw reply.
            Element xmlRootElement = xmlDoc.getRootElement();
            Element xmlRowsetElement = xmlRootElement.getChild("rowset");
            Element xmlRowElement = xmlRowsetElement.getChild("row");
            focalServerName = xmlRowElement.getChild("SERVER_NAME").getText();

        } catch (Exception e) {
            rLogger.log(2, "3503093", new Object[]{xmlIn});
            throw new InformPointException("Failed parsing response from executing predefined query:GetInformFocalServer:" + xmlIn);
        }

        // Host names compare case-insensitively, so "Node1" matches "NODE1". A null host name
        // throws NullPointerException out of this method.
        if (getMyHostName().equalsIgnoreCase(focalServerName)) {
            mainInformPoint = true;
            rLogger.log(4, "3503094");
        } else {
            mainInformPoint = false;
            rLogger.log(4, "3503095");
        }

        Util.setIsMainInformPoint(mainInformPoint);

        return mainInformPoint;
    }

    
    public static void setIsNodeLicensedReturnValue(boolean value) {
        isNodeLicensedReturnValue = value;
    }

    /**
     * Returned by isNodeLicensed under JUNIT_MODE; it is true unless a test changes it.
     */
    private static boolean isNodeLicensedReturnValue = true;
    
    /**
* Checks to see if a give product node type is licensed
* 
* @param productType Additional SLP product name (short)
* @param installationType the installation type
* @param serverName the name of the node
* @param nodeId str version of the node id for debugging
*/


    
    public static boolean isNodeLicensed(String productType, String installationType, String serverName, String nodeId) {

        if (runMode == JUNIT_MODE) {
            return isNodeLicensedReturnValue;
        }

        boolean isValid = false;

        try {

            // PW and VC are reported as licensed without asking LCClient.
            if (productType.equalsIgnoreCase("PW")) {
                return true;
            }

            if (productType.equalsIgnoreCase("VC")) {
                return true;
            }

            String fixedInstallationType;

            // ASCOL is checked under the DNCOL installation type, while the log below still prints
            // the type as passed in.
            if (installationType.equals("ASCOL")) {
                fixedInstallationType = "DNCOL";
            } else {
                fixedInstallationType = installationType;
            }

       //translates several products to
            //another ones (needed for LCClient to work)
            if (productType.equals("TP") && fixedInstallationType.equals("DNCOL")) {
                productType = "DN";
            } else if (productType.equals("TP") && fixedInstallationType.equals("JECOL")) {
                productType = "JE";
            } else if (productType.equals("TP") && (fixedInstallationType.equals("WWWEB")
                    || fixedInstallationType.equals("WWDYN") ||
                    fixedInstallationType.equals("WWINS"))) {
                productType = "WW";
            }

            // productType may have been rewritten above: TP becomes DN, JE or WW for the listed
            // installation types only. TP with any other type is passed on as is.
            LCClient client = new LCClient(productType, fixedInstallationType, "LPU", serverName);
            isValid = client.isValid();
            if (rLogger.finerActive()) {
                rLogger.finer("3503096: License for: product-(" + productType + ") installation type-(" + installationType + ") server-(" + serverName + ")  node id-(" + nodeId + ") :" + isValid);
            }

            if (!isValid) {
                return false;
            }

            return true;

        } catch (Exception e) {
            rLogger.log(2, "3503097", new Object[]{productType, installationType, serverName, nodeId}, e);
            // Any failure, including a null productType or installationType, reports the node as
            // unlicensed.
            return false;
        }
    }

    /** This function checks that the given 'xmlRootElement' is a valid response xml message
    */
    public static boolean checkCCErrorInXml(Element xmlRootElement, int requestedId) {
        try {
            int responseId;
            // Returns true when the reply is not usable: no response tag, a response id other than
            // requestedId, an error tag, or any parse failure. false means a matching response
            // with no error.
            Element xmlResponseElement = xmlRootElement.getChild("response");

            if (null == xmlResponseElement) {
                // no response tag
                rLogger.log(2, "3503098");
                return true;
            }

            responseId = xmlResponseElement.getAttribute("id").getIntValue();

            if (responseId != requestedId) {
                // response id doesn't match request
                rLogger.log(2, "3503099", new Object[]{
                            new Integer(responseId), new Integer(requestedId)});
                return true;
            }


      //check for <error> tag
            Element xmlErrorElement = xmlRootElement.getChild("error");

            // The error tag is looked up on the root, beside the response tag, not inside it.
            if (null == xmlErrorElement) {
                return false;
            }

            // An error tag without an id attribute throws, and the catch below still reports true.
            int errorId = xmlErrorElement.getAttribute("id").getIntValue();

            rLogger.log(2, "3503100", new Object[]{
                        new Integer(errorId), xmlErrorElement.getText()});

            return true;

        } catch (Exception e) {
            rLogger.log(2, "3503101", e);
            return true;
        }
    }

    /* Get the full product name from the short one */
        public static String getProductName(String productCode) {

        String retValue;
        // productCodes is null until initData runs, so calling this, or the two lookups below,
        // earlier throws NullPointerException.
        retValue = productCodes.get(productCode);

        if (retValue == null) {
            return "Product Name not Found";
        } else {
            return retValue;
        }
    }

    /* Get the full technology name from the short one */
    public static String getTechnologyIdName(String techId) {

        String retValue;
        retValue = technologyCodes.get(techId);

        if (retValue == null) {
            return "Technology Name not Found";
        } else {
            return retValue;
        }
    }

    /* Get the full installation type name from the short one */
    public static String getInstallationTypeName(String insType) {

        String retValue;
        retValue = installationCodes.get(insType);

        if (retValue == null) {
            return "Installation Type Name not Found";
        } else {
            return retValue;
        }
    }


    /**     *  This function gets and sets the failure config.
     * If parameter is missing then default is used.
     * @return true on success or false on failure.
     *  */
    public static boolean loadRegistryAndSetSamplingFailure() {

        try {
            regLogOutput.append("\nSamplingFailure Settings:\n-------------------------\n");
            String regStr = null;

            int maxNumOfSamplingFailureObjects = Integer.parseInt("1000");
            regStr = getParam("ivp/failure-limit/", "maxNumOfSamplingFailureObjects", "1000", false);
            if (null != regStr) {
                maxNumOfSamplingFailureObjects = Integer.parseInt(regStr);
            }
            regLogOutput.append("    max number of SamplingFailure objects = " + maxNumOfSamplingFailureObjects + "\n");

            int SamplingFailureSizeLimit = Integer.parseInt("2000");
            regStr = getParam("ivp/failure-limit/", "SamplingFailureSizeLimit", "2000", false);
            if (null != regStr) {
                SamplingFailureSizeLimit = Integer.parseInt(regStr);
            }
            regLogOutput.append("    size limit of SamplingFailure objects = " + SamplingFailureSizeLimit + "\n");


            // Both limits reach SamplingFailure only after both have parsed, so a bad value leaves
            // SamplingFailure unchanged.
            SamplingFailure.setMaxNumOfSamplingFailureObjects(maxNumOfSamplingFailureObjects);
            SamplingFailure.setSamplingFailureSizeLimit(SamplingFailureSizeLimit);

        } catch (Exception e) {
            rLogger.log(1, "3503103", e);
            return false;
        }
        return true;
    }


    /**
    * Util function to sets the list appropriated to the current JKMNode in 
    * node indicator list (in NodeIndicatorObject class)
    * 
    * @param node the current JKMNode object
    * @param list node indicator list as received from 3503-SCM message send to kecp alive from informFocal 
    */
    public static void setNodeIndicatorList(JKMNode node, ArrayList<Indicator> list) {

        // Thin delegation to the NodeIndicatorObject singleton.
        NodeIndicatorObject nodeIndObject = NodeIndicatorObject.getInstance();
        nodeIndObject.setNodeIndicatorList(node, list);
    }

    /**
    * Util function to return node indicator 
    *
    * @return HashMap node indicator list as received from 3503-SCM message send to keep alive from informFocal 
    */
    public static HashMap<String, Indicator> getNodeIndicatorList() {
        
        NodeIndicatorObject nodeIndObject = NodeIndicatorObject.getInstance();
        return nodeIndObject.getNodeIndicatorList();
    }
}
