/*
 * Rewrites the per-call names held in LoggerPassedData for web service, REST and HTTP client
 * invocations, then sends the event through Logger.sendLogMessage0, with event 0 from begin and 1
 * from end. REST names are edited in place, while other web service, JAX-WS and HTTP client names
 * are first computed into a map of short name, full name and destination. Only the non-null map
 * entries are then copied back. URL parameters, domain and port, and JAX-WS namespaces are
 * stripped along the way.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.URLUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Logger wrapper that normalizes the full name, short name and destination of
 * web service, REST and HTTP client calls before the log message is sent.
 */
public class CustomExitLoggerWrapper extends LoggerWrapper {
    public final static Trace trace = Trace.getInstance(CustomExitLoggerWrapper.class);
    private static final String SHORT_NAME = "shortName";
    private static final String FULL_NAME  = "fullName";
    private static final String DESTINATION = "destination";

    
    public CustomExitLoggerWrapper(){
        super();
    }
    
    
    public CustomExitLoggerWrapper(LoggerWrapper next) {
        super(next);
    }
    
    
    private void processMessage(int messageType, 
            long timestamp, 
            String invocationType, 
            String className, 
            String methodName, 
            Object capturedArguments, 
            SQLInfos sql, final int LOG_EVENT) {
       
        // Only the non-REST web service branch and the HTTP branch set this flag; the REST branch
        // edits loggerPassedData directly and leaves it false.
        boolean shouldResetMethodNameOrDestination = false;
        LoggerPassedData loggerPassedData = LoggerDTO.getLoggerPassedData();
        String fullName = loggerPassedData.getFullName();
        // All three keys start as null, so a branch that fills nothing, such as an HTTP invocation
        // other than "HTTP Client", leaves the passed data unchanged.
        Map namesDestination = new HashMap(3);
        namesDestination.put(SHORT_NAME, null);
        namesDestination.put(FULL_NAME, null);
        namesDestination.put(DESTINATION, null);
        
        // With a null class name no name is rewritten, but the message is still sent below.
        if (className != null) {
            if (URLUtil.isWSRequest(invocationType)) {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "Processing WS Request:" + fullName);
                }
            
                // REST is tested before the JAX-WS check, so a REST web service request never uses
                // the map.
                if (URLUtil.isRESTRequest(fullName)) {
                    processRESTUrl(loggerPassedData);
                } else {
                    shouldResetMethodNameOrDestination = true;
                    if (!URLUtil.isJAXWS(fullName)) {
                        processWSUrl(fullName, namesDestination);
                    } else {
                        processJAXWSUrl(fullName, namesDestination);
                    }
                }
            } else if (URLUtil.isHttp(invocationType)) {
                shouldResetMethodNameOrDestination = true;
                if ("HTTP Client".equalsIgnoreCase(invocationType)) {
                    processHttpClientUrl(fullName, namesDestination);
                }            
            } 
            
            if (shouldResetMethodNameOrDestination) {
                String sn = (String) namesDestination.get(SHORT_NAME);
                String fn = (String) namesDestination.get(FULL_NAME);
                String d = (String) namesDestination.get(DESTINATION);
                
                LoggerPassedData lpd = loggerPassedData;
                if (fn != null) {
                    lpd.setFullName(fn);
                }
                
                if (sn != null) {
                    lpd.setShortName(sn);
                }
                
                if (d != null) {
                    lpd.setDestination(d);
                }
            }
        }
        // The event is sent here directly, without calling the parent wrapper's begin or end, and
        // the fourth argument is always null.
        Logger.sendLogMessage0(messageType, 
                invocationType, 
                capturedArguments, 
                null,  
                className, 
                methodName, LOG_EVENT, sql, timestamp);
    }
    
    
    public void begin (int messageType, 
            long timestamp, 
            String invocationType, 
            String className, 
            String methodName, 
            Object capturedArguments,
            SQLInfos sql) {
        processMessage(messageType, timestamp, invocationType, className, methodName, capturedArguments, sql, 0);
    }
    
    public void end (int messageType, 
            long timestamp, 
            String invocationType, 
            String className, 
            String methodName, 
            Object capturedArguments,
            SQLInfos sql) {
        processMessage(messageType, timestamp, invocationType, className, methodName, capturedArguments, sql, 1);
    }

    /**
     * Full and short name both become the same value: the parameter-free name with scheme, domain
     * and port removed.
     */
    private void processRESTUrl(LoggerPassedData loggerPassedData) {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "Processing REST request: " + loggerPassedData.getFullName());
        }
        String noParams = URLUtil.removeUrlParameters(loggerPassedData.getFullName());
        String noDomain = removeDomainAndPort(noParams);
        
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "The new short and full name for the REST request will be set to: " + noDomain);
        }
        
        loggerPassedData.setFullName(noDomain);
        loggerPassedData.setShortName(noDomain);
    }

    private String removeDomainAndPort(String objName) {
        StringBuffer sb = new StringBuffer();
        int i1 = -1;
        int i0 = objName.indexOf("//"); // http://
        if (i0 > -1) {            
            i1 = objName.indexOf("/", i0+2);
        } else {
            i1 = objName.indexOf("/");
        }
        
        if (i1 > -1) {
            sb.append(objName.substring(i1));
        } else {
            sb.append(objName);
        }
        
        String ret = sb.toString();
        
        if (ret.trim().length() == 0) {
            ret = objName;
        }
        
        return ret;
    }
    
    
    //JAX-WS names look like "{http://service.example/}operation";
    //everything up to and including the closing brace is dropped.
    private String removeNamespace(String jaxwsUrl) {
        String shortName = jaxwsUrl;
        int i = jaxwsUrl.indexOf("}");
        if (i > -1) {
            shortName = jaxwsUrl.substring(i+1);
        }
        
        return shortName;
    }


    /**
     * Slashes become dots, so a path "/app/svc" yields the short name ".app.svc", while the full
     * name keeps the parameter-free URL with its domain.
     */
    private void processWSUrl(String objName, Map namesDestination) {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "Processing non-JAX-WS Request: " + objName);
        }
        String noParams = URLUtil.removeUrlParameters(objName);
        String noDomain = removeDomainAndPort(noParams).replaceAll("/", ".");
        String destination = getWSDestination(noDomain);
        
        if (namesDestination != null) {
            namesDestination.put(FULL_NAME, noParams);
            namesDestination.put(SHORT_NAME, noDomain);
            namesDestination.put(DESTINATION, destination);
        }
    }
    
    
    /**
     * The namespace is dropped before slashes become dots, and the destination is taken from the
     * resulting short name.
     */
    private void processJAXWSUrl(String objName, Map namesDestination) {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "Processing JAX-WS Request: " + objName);
        }
        String noParams = URLUtil.removeUrlParameters(objName);
        String noDomain = removeNamespace(noParams).replaceAll("/", ".");
        
        String destination = getJAXWSDestination(noDomain);
        
        if (namesDestination != null) {
            namesDestination.put(FULL_NAME, noParams);
            namesDestination.put(SHORT_NAME, noDomain);
            namesDestination.put(DESTINATION, destination);
        }
    }
    
    private void processHttpClientUrl(String objName, Map namesDestination) {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "Processing HTTP CLIENT Request: " + objName);
        }
        String noParams = URLUtil.removeUrlParameters(objName);
        String noDomain = removeDomainAndPort(noParams);
        
        if (namesDestination != null) {
            namesDestination.put(FULL_NAME, noDomain);
            namesDestination.put(SHORT_NAME, noDomain);
            namesDestination.put(DESTINATION, noParams);
        }
    }
       
    /**
     * Returns the text before the first "/", or the whole name if there is none.
     */
    private String getWSDestination(String shortName) {
        int i = shortName.indexOf("/");
        if (i > -1) {
            return shortName.substring(0, i);
        } else {
            return shortName;
        }
    }
    
    
    /**
     * Returns the text before the first ".", e.g. "Port.op" gives "Port"; a name without a dot is
     * returned whole.
     */
    private String getJAXWSDestination(String shortName) {
        int i = shortName.indexOf(".");
        if (i > -1) {
            return shortName.substring(0, i);
        } else {
            return shortName;
        }
    }

    
    public void configurationChanged() {
        super.configurationChanged();
    }

}
