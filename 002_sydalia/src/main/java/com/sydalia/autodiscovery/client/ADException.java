/*
 * Carries an auto-discovery error as an internal exception plus an integer status code chosen from
 * the constants below. A static map, filled once when the class loads, turns each code into a
 * short English description. getExceptionStatusDescription and toString read that map. Two
 * constructors take the message text directly. The other two take a resource id and parameters,
 * translate them through the focal logger, and then delegate.
 */
package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

/**
 * Autodiscovery exception thrown on error in the AutoDiscovery.
 *
 */
public class ADException extends PssInternalException {

    /**
     * Status codes run from 1 to 19, and each has an entry in errorMessagesMap; any other value
     * has no description.
     */
    public static final int GENERAL_PROBLEM = 1;
    public static final int COMMUNICATION_PROBLEM = 2;
    public static final int LOGIN_PROBLEM = 3;
    public static final int TIMEOUT_PROBLEM = 4;
    public static final int COPY_FILE_PROBLEM = 5;
    public static final int CREATE_SESSION_PROBLEM = 6;
    public static final int UNKNOWN_HOST_PROBLEM = 7;
    public static final int REGISTRY_PROBLEM = 8;
    public static final int RUN_COMMAND_PROBLEM = 9;
    public static final int MISSING_SERVER_CREDENTIALS_PROBLEM = 10;
    public static final int CREATE_DETECTOR_PROBLEM = 11;
    public static final int DETECTOR_PROBLEM = 12;
    public static final int AD_NOT_STARTED_PROBLEM = 13;
    public static final int UPDATE_TOPOLOGY_PROBLEM = 14;
    public static final int LOCAL_DETECTOR_RESULT_PARSE_PROBLEM = 15;
    public static final int CREATE_PARSER_PROBLEM = 16;
    public static final int DISCOVER_SERVER_PROBLEM = 17;
    public static final int CREATE_PROBE_PROCESSOR_PROBLEM = 18;
    public static final int DB_PROBLEM = 19;

    /**
     * Shared by all instances and only read after the static initializer has filled it.
     */
    private static Map<Integer, String> errorMessagesMap;

    static final long serialVersionUID = 43L;

    /**
     * Every constructor overwrites this default, since all of them delegate down to the
     * three-argument constructor that sets it.
     */
    private int m_status = GENERAL_PROBLEM; //default error.

    static {
        // Runs once at class load, before any instance can look up a description.
        initErrorMessagesMap();
    }

    public ADException(String message, int statusType) {
        this(message, statusType, null /*cause*/);
    }

    public ADException(String message, int statusType, Throwable cause) {
        super(message, cause);
        m_status = statusType;
    }
    
    /**
     * build exception with the resourceId that will be replaced by the translated message
     * @param resourceID
     * @param params
     * @param statusType
     * @param cause 
     */
    public ADException(String resourceID,Object[] params,int statusType, Throwable cause) {
       // The resource id is translated when the exception is built, so getMessage returns the
       // translated text rather than the id.
       this(ADLogger.focalLogger.getMSGTranslation(resourceID, null, params),statusType,cause);
    }
    
    /**
     * build exception with the resourceId that will be replaced by the translated message
     * @param resourceID
     * @param params
     * @param statusType 
     */
    public ADException(String resourceID,Object[] params,int statusType) {
       this(ADLogger.focalLogger.getMSGTranslation(resourceID, null, params),statusType);
    }
    
    /**
    * A method that retuns the status(or error Code) of the exception. Codes are defined above
    * @return The error code of the exception.
    * */
    public int getExceptionStatus() {
        return m_status;
    }


    /**
     * Returns null for a status with no map entry, whereas toString substitutes fallback text.
     */
    public String getExceptionStatusDescription() {
        return errorMessagesMap.get(new Integer(m_status));
    }

    public String toString() {
        String returnedMsg = "AD Exception. ";
        returnedMsg = returnedMsg + "Status: ";

        // For example, status 8 yields "AD Exception. Status: Registry problem" followed by the
        // message on the next line. An unmapped status such as 99 falls through to "Undefined
        // Session problem".
        String msg = errorMessagesMap.get(new Integer(m_status));
        
        msg = (msg != null) ? msg : "Undefined Session problem";

        returnedMsg += msg;

        returnedMsg += "\n" + getMessage();

        // Appends only the cause's message, not its type or stack trace; getStackTraceStr renders
        // the full trace.
        Throwable t = getCause();
        if (t != null) {
            returnedMsg += "\n" + t.getMessage();
        }
        
        return returnedMsg;
    }

    private static void initErrorMessagesMap() {
        errorMessagesMap = new HashMap<Integer, String>();

        // Keys are boxed Integers and lookups box the same way, so equal codes match through
        // Integer.equals.
        errorMessagesMap.put(new Integer(GENERAL_PROBLEM), "General problem");
        errorMessagesMap.put(new Integer(COMMUNICATION_PROBLEM), "Communication problem");
        errorMessagesMap.put(new Integer(LOGIN_PROBLEM), "Login problem");
        errorMessagesMap.put(new Integer(TIMEOUT_PROBLEM), "timeout problem");
        errorMessagesMap.put(new Integer(COPY_FILE_PROBLEM), "Copy file problem");
        errorMessagesMap.put(new Integer(CREATE_SESSION_PROBLEM), "Create Session problem");
        errorMessagesMap.put(new Integer(UNKNOWN_HOST_PROBLEM), "Unknown host problem");
        errorMessagesMap.put(new Integer(REGISTRY_PROBLEM), "Registry problem");
        errorMessagesMap.put(new Integer(RUN_COMMAND_PROBLEM), "Running command problem");
        errorMessagesMap.put(new Integer(MISSING_SERVER_CREDENTIALS_PROBLEM), "Missing server credentials problem");        
        errorMessagesMap.put(new Integer(CREATE_DETECTOR_PROBLEM), "Create detector problem");        
        errorMessagesMap.put(new Integer(DETECTOR_PROBLEM), "Detector problem");     
        errorMessagesMap.put(new Integer(AD_NOT_STARTED_PROBLEM), "AutoDiscovery wasn't started problem"); 
        errorMessagesMap.put(new Integer(UPDATE_TOPOLOGY_PROBLEM), "update topology problem");      
        errorMessagesMap.put(new Integer(LOCAL_DETECTOR_RESULT_PARSE_PROBLEM), "Local detector result parse problem");
        errorMessagesMap.put(new Integer(CREATE_PARSER_PROBLEM), "Create parser problem");        
        errorMessagesMap.put(new Integer(DISCOVER_SERVER_PROBLEM), "Discover server problem");
        errorMessagesMap.put(new Integer(CREATE_PROBE_PROCESSOR_PROBLEM), "Create java probe processor problem");
        errorMessagesMap.put(new Integer(DB_PROBLEM), "database problem");
    }

    /**
     * Delegates to StringUtils to render this exception's stack trace as a single string.
     */
    public String getStackTraceStr() {
        String stackTrace = StringUtils.getStackTraceStr(this);
        return stackTrace;
    }
}
