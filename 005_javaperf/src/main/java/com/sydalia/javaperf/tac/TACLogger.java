/*
 * Turns instrumented call sites (HTTP servlets, EJB methods, custom hooks, JDBC statements and
 * session or network hooks) into per-request TACEvent records that are handed to a
 * TACAdminInterface. Each thread keeps a TACThreadContext in a ThreadLocal. The begin methods
 * create or reuse it and push HTTP, EJB or JDBC counters, the network hooks add session, host and
 * service details to its event, and the end methods pop the counters. Once the outermost level
 * empties, the end methods pass event.copy() to writeData and clear the ThreadLocal. Two static
 * flags loaded by refreshConfig choose between two paths: the PSoft path, whose event lives in the
 * HTTP session and is written only after an activation hook fires, and the WebApps path, whose
 * event is built per request and written at every outermost end. Threads share the name-interning
 * maps, the joltSessions cache and the SQL hash de-duplication list, and most hooks catch
 * Throwable and log it at ERROR instead of rethrowing.
 */
package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.log.HTTPLoggerWrapper;
import com.sydalia.javaperf.log.Logger;
import com.sydalia.javaperf.log.LoggerWrapper;
import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.config.TACDomainMember;
import com.sydalia.javaperf.tac.interfaces.TACAdminInterface;
import com.sydalia.javaperf.tac.persistors.impl.SQLStatement;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * This class is the TAC interface point for the Java Performance tools.
 */

public abstract class TACLogger extends Logger {

    /**
     * Key of the HTTP session attribute under which getPSTACEvent keeps one TACEvent per session,
     * so the PSoft path reuses the same event object, with its accumulated fields, across all
     * requests of that session.
     */
    protected static final String EVENT_HANDLE = "com.sydalia.javaperf.tac.TACEvent";

    /**
     * This constant defines default HTTP Session Cookie name
     */
    protected static final String DEFAULT_COOKIE_NAME = "JSESSIONID";
    
    /**
     * This constant defines the bootstrap property that stores the cookie name.
     */
    protected static final String COOKIE_SYSTEM_PROPERTY = "tac.session.cookie.name";
    
    /**
     * Assigned in the static initializer before refreshConfig runs, which reads it. Every new
     * TACEvent is built with it, and RecordFilter receives it whenever an activator string is
     * created.
     */
    protected static ConfigurationManager configMgr;

    /**
     * Holds the current thread's TACThreadContext. Begin methods create it when empty; end methods
     * set it back to null once the outermost HTTP or EJB level finishes, so the next begin on that
     * thread builds a new context.
     */
    private static ThreadLocal threadLocal = new ThreadLocal();
    /**
     * Receives finished events through writeData. It is assigned only in refreshConfig when at
     * least one recording flag is on, and a null result from the factory is only logged there.
     */
    private static TACAdminInterface tacAdmin;

    /**
     * Rewritten by every refreshConfig. When both flags are set, loggerBeginHttp and loggerEndHttp
     * take only the PSoft branch, while the JDBC wrapper records SQL only under the WebApps flag.
     */
    private static boolean recordingTACPSoftData = false;
    private static boolean recordingTACWebAppsData = false;

    /**
     * Interning maps for getClassName and getMethodName: each key maps to itself, so equal names
     * passed in by many calls resolve to the first String instance that was stored.
     */
    private static HashMap classNames = new HashMap();
    private static HashMap methodNames = new HashMap();

    // The cacheLimit governs the max number of sqlStatements that
    // are cached for de-duplication by hashcode.
    private static int cacheLimit = 10000;

    // sqlStatementCache is used to store the hashcodes of the sqlStatements
    // for de-duplication. When the list size hits cacheLimit, the 250 oldest
    // items are removed to leave room for new ones.
    private static SQLCacheList sqlStatementCache;

    // handles log statements for this class.
    private static final Trace trace = Trace.getInstance(TACLogger.class);
    
    // flag to enable/disable SQL URI trimming.
    private static boolean trimEnabled;

    // A list of all prefix specified
    private static ArrayList prefixList;

    // A list of all suffix specified
    private static ArrayList suffixList;

    /**
     * joltSessions stores the connection ids to people soft operator ids and 
     * tuxedo session ids as JoltSessionDetails objects.
     */
    private static WeakHashMap joltSessions = new WeakHashMap();

    static {
        // Must come before refreshConfig, which dereferences configMgr. The trace, cache and list
        // fields are declared above this block, so they are already initialized when refreshConfig
        // logs or touches them.
        configMgr = ConfigurationManager.getInstance();
        refreshConfig();
    }

    /**
     * Returns the TACEvent stored in the HTTP session of the request or creates one
     * if none exist.
     * @param request the request whose session holds the TACEvent
     * @return the TACEvent for the request's session.
     */
    protected static synchronized TACEvent getPSTACEvent(Object request) {
		// Reuses the event already held in the request's session and creates and stores a new one
		// only when the attribute is absent. Because the method is static synchronized, two
		// threads in it cannot both find the attribute missing and store separate events.
		TACEvent event = (TACEvent)HttpServletRequestUtilities.getSessionAttribute(request, EVENT_HANDLE);
		if (event == null) {
			event = new TACEvent(configMgr);
			HttpServletRequestUtilities.setSessionAttribute(request, EVENT_HANDLE, event);
		}
	
		// The session id is re-read from the cookie when it was never set, was cleared to null by
		// loggerEndPSoftHttp, or holds the text null in any case. A missing cookie is stored as
		// "null", which matches equalsIgnoreCase("NULL"), so the cookie lookup repeats on every
		// later call until a real value appears.
		if(event.getHttpSessionID() == null || event.getHttpSessionID().equalsIgnoreCase("NULL")) {
		    String sessionId = HttpServletRequestUtilities.getCookieValue(request, getSessionIdLabel(), false);
		    if(sessionId == null) {
		    	sessionId = "null";
		    }
		    event.setHttpSessionID(sessionId);
		}
		return event;
    }
    
    /**
     * This method will return the "tac.session.cookie.name" bootstrap property if defined,
     * otherwise the default {@link TACLogger#DEFAULT_COOKIE_NAME}.
     */
    protected static String getSessionIdLabel() {
        // Example: with tac.session.cookie.name unset or set to the empty string the label is
        // JSESSIONID; with it set to SID, cookies and parameters named SID are read instead. The
        // property is looked up on every call, so a changed value takes effect without a restart
        // of this class.
        String cookieName = BootstrapProperties.getInstance().getProperty(COOKIE_SYSTEM_PROPERTY);
        if(cookieName == null || cookieName.equals("")) {
            cookieName = DEFAULT_COOKIE_NAME;
        }

        return cookieName;
    }

    /**
     * Builds a new TACEvent on every call for the WebApps path and stores nothing in the session.
     * The session id comes from the cookie, then, for any method other than POST, from a request
     * parameter of the same name, and finally defaults to the text "null". Example: a GET with no
     * cookie and ?JSESSIONID=abc yields abc, while the same request sent as POST yields "null".
     */
    protected static synchronized TACEvent getTACEvent(Object request) {
        String sessionId = HttpServletRequestUtilities.getCookieValue(request, getSessionIdLabel(), false);
        if (sessionId == null && !("POST".equals(HttpServletRequestUtilities.getHttpMethod(request)))) {
            sessionId = HttpServletRequestUtilities.getRequestParameterValue(request, getSessionIdLabel(), false);
        }

        if(sessionId == null) {
            sessionId = "null";
        }

        TACEvent event = new TACEvent(configMgr);
        event.setHttpSessionID(sessionId);
        return event;
    }

    /**
     * Private method to handle common processing for TuxedoService with call method.
     * @param className
     * @param methodName
     * @param arg0
     */
    private static void beginCustomWork(String className, String methodName, Object arg0) {
        // wrap the entire thing in a recording check.
        if (recordingTACPSoftData) {

            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "TACLogger.beginCustomWork() for class: " + className + ", method: " +
                    methodName);
            }

            // Only a call method on a class whose name contains JoltRemoteService is handled;
            // every other custom hook does nothing here. The service name is arg0.toString(), and
            // a null arg0 clears the service on the event instead of keeping an earlier value.
            if (className != null && (className.indexOf("JoltRemoteService") > -1) && "call".equals(methodName)) {
                // get context from thread local
                TACThreadContext context = (TACThreadContext) threadLocal.get();

                // A context exists only after an HTTP or EJB begin on this thread, so a custom
                // hook outside such a request has no event to update and is only traced.
                if (context != null) {
                    // get event from context
                    TACEvent event = context.getTACEvent();
                    if (event != null) {
                        // update tux service name in event.
                        if (arg0 != null) {
                            event.setTuxedoService(arg0.toString());
                            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                trace.log(TraceLevel.VERBOSE, "JoltRemoteService.init arg[0] = " + arg0.toString());
                            }
                        }
                        else {
                            event.setTuxedoService(null);
                            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                trace.log(TraceLevel.VERBOSE, "JoltRemoteService.init arg[0] = null");
                            }
                        }
                    }
                    else {
                        if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
                            trace.log(TraceLevel.INFO, "The TACEvent retrieved from threadlocal is null. Aborting.");
                        }
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
                        trace.log(TraceLevel.INFO, "The TACThreadContext retrieved from threadlocal is null. Aborting.");
                    }
                }
            }
        }
    }

    /**
     * Stores userID through setPeopleSoftID on the current thread's event, where getJoltSession
     * can later copy it into the joltSessions cache. With no context the ID is dropped and only
     * traced; any Throwable is logged at ERROR and not rethrown to the caller.
     */
    public static void encodeLOGON(Object joltSession, String userID) {
        try {
            // wrap the entire thing in a recording check.
            if (recordingTACPSoftData) {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.encodeLOGON()");
                }

                // get context from thread local
                TACThreadContext context = (TACThreadContext) threadLocal.get();
                if (context != null) {
                    TACEvent event = context.getTACEvent();
                    event.setPeopleSoftID(userID);
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.encodeLOGON(): context is null.");
                    }
                }
            }
        }
        catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "TACLogger.encodeLogon()", t);
        }
    }

    protected static String getClassName(String className) {
        // The first get runs without the lock as a fast path. On a miss the lookup is repeated
        // inside the lock so two threads adding the same name store it once. Example: two calls
        // with separate but equal "Foo" strings both return the instance stored by the first.
        String result = (String) classNames.get(className);
        if (result == null) {
            synchronized (classNames) {
                result = (String) classNames.get(className);
                if (result == null) {
                    classNames.put(className, className);
                    result = className;
                }
            }
        }

        return result;
    }

    protected static String getHostName() {
        try {
            // Returns the local host's name, or the text Unknown if resolving the local address or
            // its name throws any Exception.
            InetAddress inet = InetAddress.getLocalHost();
            return inet.getHostName();
        }
        catch (Exception e) {
            return "Unknown";
        }
    }

    protected static String getMethodName(String methodName) {
        // Same interning scheme as getClassName, applied to its own separate map.
        String result = (String) methodNames.get(methodName);
        if (result == null) {
            synchronized (methodNames) {
                result = (String) methodNames.get(methodName);
                if (result == null) {
                    methodNames.put(methodName, methodName);
                    result = methodName;
                }
            }
        }

        return result;
    }

    protected static int getPID() {
        return CommandServer.getPID();
    }

    public static void loggerBeginCustom(Object capture, Object arg0, String className, String methodName) {
        // The base Logger always receives the call first, whatever the recording flags. The TAC
        // work below runs only on the PSoft path, and its failures are caught after base logging
        // has already happened.
        Logger.loggerBeginCustom(capture, arg0, className, methodName);
        
        if (recordingTACPSoftData) {
            try {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginCustom(o,o,s,s)");
                }

                // share a single instance of each class and method name
                className = getClassName(className);
                methodName = getMethodName(methodName);

                // The service update in beginCustomWork needs a context that an earlier HTTP or
                // EJB begin on this thread has already created.
                beginCustomWork(className, methodName, arg0);
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerBeginCustom()", t);
            }
        }
    }

    public static void loggerBeginCustom(String capture, Object obj, Object arg0, String className, String methodName) {
        // Same flow as the four-argument overload; obj goes only to the base Logger and plays no
        // part in the TAC work.
        Logger.loggerBeginCustom(capture, obj, arg0, className, methodName);
        if (recordingTACPSoftData) {
            try {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginCustom(s,o,o,s,s)");
                }

                // share a single instance of each class and method name
                className = getClassName(className);
                methodName = getMethodName(methodName);

                beginCustomWork(className, methodName, arg0);
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerBeginCustom()", t);
            }
        }
    }

    // EJB SPECIFIC

    public static void loggerBeginEjbServer(String capture, Object obj, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, "loggerBeginEjbServer invoked: loggerBeginEjbServer( String invocationType, " +
                "Object obj, " + "String className, " + "String methodName )");
        }

        // The base EJB server logging runs first, then loggerBeginEjbJVM, which acts only when the
        // PSoft flag is set.
        Logger.loggerBeginEjbServer(capture, obj, className, methodName);

        loggerBeginEjbJVM(capture, obj, className, methodName);

    }

    public static void loggerEndEjbServer(String capture, Object obj, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, "loggerBeginEjbServer invoked: loggerEndEjbServer( String invocationType, " +
                "Object obj, " + "String className, " + "String methodName )");
        }

        Logger.loggerEndEjbServer(capture, obj, className, methodName);

        // The base Logger end runs first, then loggerEndEjbJVM pops the EJB level and may write
        // the event.
        loggerEndEjbJVM(capture, obj, className, methodName);
    }

    // HTTP SPECIFIC

    public static void loggerBeginHttp(String capture, Object servlet, Object request, String className,
        String methodName) {

        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, "loggerBeginHttp invoked: " +
                "loggerBeginHttp(String invocationType, Object servlet, Object request, String className, String methodName)");
        }

        // Call the real Logger first
        Logger.loggerBeginHttpRequest("HTTP", servlet, request, className, methodName);

        // The base Logger is always called with the literal "HTTP" as capture, whatever capture
        // was passed. PSoft handling wins when both flags are set, and the WebApps branch runs
        // only when PSoft is off.
        if (recordingTACPSoftData) {
            loggerBeginPSoftHttp(capture, servlet, request, className, methodName);
        }
        else if (recordingTACWebAppsData) {
            loggerBeginWebAppsHttp(capture, servlet, request, className, methodName);
        }
    }

    public static void loggerEndHttp(String capture, Object servlet, Object request, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, "loggerEndHttp invoked: " +
                "loggerEndHttp(String invocationType, Object servlet, Object request, String className, String methodName)");
        }

        // Call the real Logger first
        Logger.loggerEndHttpRequest("HTTP", servlet, request, className, methodName);

        // Mirrors the branch choice in loggerBeginHttp. The flags are read again at end time, so a
        // refreshConfig between a begin and its end can route the end to a different path than the
        // begin.
        if (recordingTACPSoftData) {
            loggerEndPSoftHttp(capture, servlet, request, className, methodName);
        }
        else if (recordingTACWebAppsData) {
            loggerEndWebAppsHttp(capture, servlet, request, className, methodName);
        }
    }

    // Implementation methods for the public interface methods.

    protected static void loggerBeginPSoftHttp(String capture, Object servlet, Object request, String className,
        String methodName) {

        // Checks the flag again because this protected method can also be reached from subclasses,
        // not only through loggerBeginHttp.
        if (recordingTACPSoftData) {
            try {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginPSoftHttp()");
                }

                // get available class and method names
                className = getClassName(className);
                methodName = getMethodName(methodName);

                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginPSoftHttp() for class: " + className +
                        ", method: " + methodName);
                }

                // retrieve the thread context
                TACThreadContext context = null;
                // A missing context gets one wrapping the session-held event from getPSTACEvent,
                // so the event carries state from earlier requests of the same session. An
                // existing context is kept with whatever event it already holds.
                if (threadLocal.get() == null) {
                    context = new TACThreadContext(getPSTACEvent(request));
                    threadLocal.set(context);

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TacLogger.loggerBeginPSoftHttp() new context " +
                            "was created with the new TAC event");
                    }
                }
                else {
                    context = (TACThreadContext) threadLocal.get();
                }

                // get the TACEvent for the request
                TACEvent event = context.getTACEvent();
                if (event != null) {
                    // This timestamp is set before the stack check, so nested begin calls that are
                    // not pushed below still overwrite it with their own time.
                    event.setBeginHttpTimestamp(I3CommonTime.getTime());
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginPSoftHttp() begin HTTP time was set to " +
                            event.getBeginHttpTimestamp() + " for class: " + className + ", method: " + methodName);
                    }

                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginPSoftHttp() no event was found for class " +
                            className + ", method: " + methodName + ". Begin HTTP time is not set");
                    }
                }

                // update the TACEvent as a leaf node or a full HTTP server call
                if (event != null && context.getHttpStackSize() == 0 && context.getEjbStackSize() == 0) {
                    // The EJB stack was zero, so this is a HTTP Server call if 
                    // there are no calls on the HTTP Stack

                    // push HTTPStack
                    context.pushHttpStack();

                    // Only an outermost call, with no HTTP or EJB level open, reaches here and
                    // pushes one HTTP level. The URI stored on the event is trimmed and
                    // lower-cased by trimURI, while the tag below is built from the untrimmed
                    // trueURI.
                    String trueURI = HTTPLoggerWrapper.getHttpURI(request);
                    String trimmedURI = trimURI(trueURI);

                    String queryStr = HTTPLoggerWrapper.createHttpQueryString(request, true);

                    event.setHttpURI(trimmedURI);
                    event.setHttpMethod(HTTPLoggerWrapper.getHttpMethod(request));

                    // With URI logging on, the tag is the raw URI plus the query string with each
                    // '=' turned into '_'. Example: URI /app/page and query a=1 give
                    // /app/page,a_1. Without a query the tag is the URI alone, and with neither,
                    // the bare method name is used. With URI logging off the tag is
                    // className.methodName.
                    if (HTTPLoggerWrapper.do_log_uri) {
                        String newURI = "";
                        if (trueURI != null) {
                            newURI = trueURI;
                        }

                        String methodNameTobeUsed = "";
                        if (queryStr != null && !queryStr.equalsIgnoreCase("")) {
                            methodNameTobeUsed = newURI + "," + queryStr.replace('=', '_');
                        }
                        else if (!newURI.equalsIgnoreCase("")) {
                            methodNameTobeUsed = newURI;
                        }
                        else {
                            methodNameTobeUsed = methodName;
                        }

                        event.setTagName(methodNameTobeUsed);
                    }
                    else {
                        event.setTagName(className + "." + methodName);
                    }

                    threadLocal.set(context);
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        StringBuffer debugMsgSbf = new StringBuffer("loggerBeginPSoftHttp " +
                            "TAC Event for class: ");
                        debugMsgSbf.append(className);
                        debugMsgSbf.append(", method: ");
                        debugMsgSbf.append(methodName);
                        debugMsgSbf.append(" was not pushed because ");
                        if (event == null) {
                            debugMsgSbf.append("TAC event is NULL");
                        }
                        else {
                            debugMsgSbf.append("HTTP Stack Trace size = ");
                            debugMsgSbf.append(context.getHttpStackSize());

                            debugMsgSbf.append(", EJB Stack Trace size = ");
                            debugMsgSbf.append(context.getEjbStackSize());
                        }
                        trace.log(TraceLevel.VERBOSE, debugMsgSbf.toString());
                    }

                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerBeginHttp()", t);
            }
        }
    }

    public static void loggerEndCustom(Object capture, Object arg0, String className, String methodName) {
        // The base Logger end always runs. On the PSoft path a custom end only interns and traces
        // the names; no counter or event field changes here.
        Logger.loggerEndCustom(capture, arg0, className, methodName);

        if (recordingTACPSoftData) {
            try {

                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndCustom(o,o,s,s)");
                }

                className = getClassName(className);
                methodName = getMethodName(methodName);

                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndCustom(o,o,s,s) for class: " + className +
                        ", method: " + methodName);
                }

            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerEndCustom()", t);
            }
        }
    }

    public static void loggerEndCustom(String capture, Object obj, Object arg0, String className, String methodName) {
        // Same as the four-argument overload, with obj passed only to the base Logger.
        Logger.loggerEndCustom(capture, obj, arg0, className, methodName);

        if (recordingTACPSoftData) {
            try {

                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndCustom(s,o,o,s,s)");
                }

                className = getClassName(className);
                methodName = getMethodName(methodName);

                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndCustom(s,o,o,s,s) for class: " + className +
                        ", method: " + methodName);
                }

            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerEndCustom()", t);
            }
        }
    }

    protected static void loggerEndPSoftHttp(String capture, Object servlet, Object request, String className,
        String methodName) {

        if (recordingTACPSoftData) {
            try {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndPSoftHttp()");
                }
                className = getClassName(className);
                methodName = getMethodName(methodName);
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndPSoftHttp() for class: " + className +
                        ", method: " + methodName);
                }

                // retrieve the thread context
                TACThreadContext context = (TACThreadContext) threadLocal.get();
                // Nothing is popped when no HTTP level is open, for example when the matching
                // begin was nested and not pushed, so this method never pops the count below zero.
                if (context != null && context.getHttpStackSize() > 0) {
                    // get the TACEvent for the request
                    TACEvent event = context.getTACEvent();

                    if (event != null) {
                        // Finish popping the stack trace
                        context.popHttpStack();
                        //
                        // update the TACEvent as an Http Server call
                        //
                        if (event != null && context.httpStackIsEmpty()) {

                            // Stack count is zero, this is the end of the PS HTTP invocation
                            event.setEndHttpTimestamp(I3CommonTime.getTime());
                            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE) && event.getBeginHttpTimestamp() == 0) {
                                trace.log(TraceLevel.VERBOSE,
                                    "TACLogger.loggerEndPSoftHttp() begin HTTP time not set for class: " + className +
                                        ", method: " + methodName);
                            }

                            // Send the event data off to the admin implementation:
                            // only send and clear the state if the jolt method was invoked,
                            // otherwise, keep saving the state
                            if (event.getJoltActivated()) {
                                // The event is handed over only if sendPostInvoke or a sendWtc
                                // method marked it activated. The flag and activator list are then
                                // reset so the next request starts fresh. Otherwise the
                                // session-held event keeps its state and is checked again at the
                                // session's next outermost end.
                                tacAdmin.writeData(event.copy());
                                event.setJoltActivated(false);
                                event.resetActivatorHashList();
                            }
                            // Clearing the session id makes getPSTACEvent re-read the cookie on
                            // the session's next request. Dropping the context makes the next
                            // begin on this thread build a new one around the session event.
                            event.setHttpSessionID(null);
                            threadLocal.set(null);
                        }
                    }
                    else {
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndHttp(): event is null.");
                        }
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndHttp(): context is null.");
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerEndHttp()", t);
            }
        }

    }

    /**
     * Standalone diagnostic that loads the configuration and prints the TACDomainMember between
     * banner lines, or prints which object was null. Any Exception is printed as a stack trace.
     */
    public static void main(String[] args) {
        try {
            ConfigurationManager config = ConfigurationManager.getInstance();
            if (config != null) {
                TACDomainMember mbr = config.getTacDomainMember();
                if (mbr != null) {
                    System.out.println("TACDomainMember mbr != null");

                    System.out.println("******************** END ***********************");
                    System.out.println(mbr.toString());
                    System.out.println("****************** FINISH **********************");
                }
                else {
                    System.out.println("TACDomainMember is null!");
                }
            }
            else {
                System.out.println("ConfigurationManager is null!");
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stores the given connection id as the tuxedo session id of the current thread's TACEvent.
     * @param nwHdlr the network handler. This value is ignored.
     * @param connID the connection id.
     */
    public static void openConnection(Object nwHdlr, int connID) {
        // Records connID through setTuxedoSessionId on the current event. When no cache entry
        // exists for the session key, getJoltSession later copies this id into joltSessions, and a
        // nonzero id is what allows that copy.
        try {
            // wrap the entire thing in a recording check.
            if (recordingTACPSoftData) {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.openConnection()");
                }
                
                // get context from thread local
                TACThreadContext context = (TACThreadContext)threadLocal.get();
                if (context != null) {
                    TACEvent event = context.getTACEvent();
                    // store the tuxedo session id in the event.
                    event.setTuxedoSessionId(connID);

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "event : " + event +
                            ", setting tux session id : " + connID);
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.openConnection(): context is null.");
                    }
                }
            }
        }
        catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "TACLogger.openConnection()", t);
        }
    }
    
    /**
     * Looks up the joltSession in the local cache. If it is cached, the event is populated from the cache;
     * otherwise the cache is updated from the event.
     * @param joltSession the joltSession for this message.
     */
    public static void getJoltSession(Object joltSession) {
        // Syncs the current event and the joltSessions cache in both directions for this session
        // key. A cached entry wins: its peopleSoftID and tuxedoSessionID overwrite the event.
        // Without an entry, the event seeds the cache only when its id is nonzero, since 0 stands
        // for unset. Example: event id 42 with no entry stores [user, 42], and a later request
        // whose event id is 0 gets 42 back.
        try {
            // wrap the entire thing in a recording check.
            if (recordingTACPSoftData) {

                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.getJoltSession()");
                    // The map is printed while holding its lock because building its string walks
                    // all entries while other threads may insert or remove them.
                    synchronized (joltSessions) {
                        trace.log(TraceLevel.VERBOSE, "local cache = " + joltSessions);
                    }
                }

                if (joltSession != null) {

                    // get context from thread local
                    TACThreadContext context = (TACThreadContext) threadLocal.get();
                    JoltSessionDetails sessionDetails;
                    // The lock covers only this get; the later put takes the lock again
                    // separately, so another thread may add the same key in between, and the last
                    // put wins.
                    synchronized (joltSessions) {
                        sessionDetails = (JoltSessionDetails) joltSessions.get(joltSession);
                    }
                    if (context != null) {
                        TACEvent event = context.getTACEvent();
                        if (sessionDetails != null) {
                            // update the event with cached data
                            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                // Trace only: this separates a first fill, where the event id is
                                // still 0, from a mismatch between event and cache. In both cases
                                // the cached values are applied just below.
                                if (event.getTuxedoSessionId() == 0) {
                                    trace.log(TraceLevel.VERBOSE, "populating the event fields from the local cache");
                                    trace.log(TraceLevel.VERBOSE, "peopleSoftID = " + sessionDetails.peopleSoftID);
                                    trace.log(TraceLevel.VERBOSE, 
                                                "tuxedoSessionID = " + sessionDetails.tuxedoSessionID);
                                }
                                else if (event.getTuxedoSessionId() != sessionDetails.tuxedoSessionID) {
                                    trace.log(TraceLevel.VERBOSE, "Session " + joltSession);
                                    trace.log(TraceLevel.VERBOSE, "cache and event has different data");
                                    trace.log(TraceLevel.VERBOSE, "cache peopleSoftID = " + sessionDetails.peopleSoftID);
                                    trace.log(TraceLevel.VERBOSE, 
                                                "cache tuxedoSessionID = " + sessionDetails.tuxedoSessionID);
                                    trace.log(TraceLevel.VERBOSE, "event peopleSoftID = " + event.getPeopleSoftID());
                                    trace.log(TraceLevel.VERBOSE, 
                                                "event tuxedoSessionID = " + event.getTuxedoSessionId());                                
                                }
                            }
                            event.setPeopleSoftID(sessionDetails.peopleSoftID);
                            event.setTuxedoSessionId(sessionDetails.tuxedoSessionID);
                        }
                        else {
                            if (event.getTuxedoSessionId() != 0) {
                                // update the local cache with data from the event.
                                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                    trace.log(TraceLevel.VERBOSE, "populating the local cache from the event fields");
                                    trace.log(TraceLevel.VERBOSE, "peopleSoftID = " + event.getPeopleSoftID());
                                    trace.log(TraceLevel.VERBOSE, "tuxedoSessionID = " + event.getTuxedoSessionId());
                                }
                                // WeakHashMap holds its keys weakly, so an entry also disappears
                                // once the session key object is no longer strongly referenced
                                // elsewhere, besides the explicit removals in removeJoltSession
                                // and reconnect.
                                synchronized (joltSessions) {
                                    sessionDetails = new JoltSessionDetails();
                                    sessionDetails.peopleSoftID = event.getPeopleSoftID();
                                    sessionDetails.tuxedoSessionID = event.getTuxedoSessionId();
                                    joltSessions.put(joltSession, sessionDetails);
                                }
                            }
                            else {
                                if (trace.isTraceLevelEnabled(TraceLevel.ERROR)) {
                                    trace.log(TraceLevel.ERROR, "No data available on Jolt session attributes");
                                }
                            }
                        }
                    }
                    else {
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "TACLogger.getJoltSession(): context is null.");
                        }
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.INFO)) {
                        trace.log(TraceLevel.INFO, "joltSession is null. Aborting.");
                    }
                }
            }
        }
        catch (Throwable t) {
            trace.log(TraceLevel.ERROR, "TACLogger.getJoltSession()", t);
        }
    }
    
    /**
     * Removes the joltSession from the local cache.
     * @param joltSession the joltSession to remove from the local cache.
     */
    public static void removeJoltSession(Object joltSession) {
        
        // Drops only the cached details for this key and leaves the current event untouched. With
        // PSoft recording off nothing is removed, so earlier entries stay until their key is
        // collected.
        if (recordingTACPSoftData) {
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "TACLogger.getJoltSession()");
            }
            // synchronize access to the cache shared between threads.
            synchronized (joltSessions) {
                joltSessions.remove(joltSession);
            }
        }
    }
    
    /**
     * Removes the joltSession from the local cache, so that a reconnected session
     * carries no data from earlier use.
     * @param joltSession the joltSession to remove from the local cache.
     */
    public static void reconnect(Object joltSession) {
        
        // Same removal as removeJoltSession, so the next getJoltSession for this key fills the
        // cache from the event instead of reusing old values.
        if (recordingTACPSoftData) {
            
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "TACLogger.reconnect()");
            }
            
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "joltSession = " + joltSession);
            }
            
            // synchronize access to the cache shared between threads.
            synchronized (joltSessions) {
                joltSessions.remove(joltSession);
            }
        }
    }

    /**
     * Reloads the TAC settings from the configuration manager.
     *
     */
    public static void refreshConfig() {

        // Runs once from the static initializer and again whenever settings are reloaded. Both
        // flags are read first because every step below, and every hook, branches on them.
        recordingTACPSoftData = configMgr.tacPeopleSoftEnabled();

        recordingTACWebAppsData = configMgr.tacWebAppsEnabled();

        // With both recording modes off, the SQL hash list is emptied but its object is kept for
        // reuse if recording is turned back on, and the prefix and suffix lists are emptied in
        // place. tacAdmin keeps its last value.
        if (!recordingTACPSoftData && !recordingTACWebAppsData) {

            // Clear all allocated structures to save memory

            if (sqlStatementCache != null) {
                sqlStatementCache.clear();
            }

            if (prefixList != null) {
                prefixList.clear();
            }

            if (suffixList != null) {
                suffixList.clear();
            }
        }
        else {
            // TAC recording features are on, get the TACManager.

            tacAdmin = TACManagerFactory.getTACManager();
            // A null manager is only logged here, and the recording flags stay as configured.
            if (tacAdmin == null) {
                trace.log(TraceLevel.ERROR, "TACManagerFactory.getTACManager() " + "returned null.");
            }

            // Setup the SQLStatement caches so we can de-duplicate 
            // redundant SQL and don't report on it each time
            if (sqlStatementCache == null) {
                // Created once and kept across refreshes, so hashes seen before a refresh that
                // leaves recording on still suppress repeated SQL text afterwards.
                sqlStatementCache = new SQLCacheList();
            }

            // The prefix and suffix lists are fetched only when trimming is on. When it is off,
            // trimURI never reads them, so their earlier contents do not matter.
            trimEnabled = configMgr.trimEnabled();

            // Setup the prefix and suffix lists for trimming
            if (trimEnabled) {
                prefixList = configMgr.getPrefixList();
                suffixList = configMgr.getSuffixList();
            }
        }
    }

    /**
     * Activates the TACEvent of the current thread and stores its activator string.
     */
    public static void sendPostInvoke(Object closure) {

        // Marks the current event as activated, which lets the next outermost end on the PSoft
        // HTTP or EJB path write it. It also stores an activator string built by RecordFilter from
        // the event and the configuration.
        if (recordingTACPSoftData) {
            try {
                TACThreadContext context = (TACThreadContext) threadLocal.get();
                if (context == null) {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.sendPostInvoke(): context is null.");
                    }
                }
                else {
                    TACEvent event = context.getTACEvent();
                    if (event == null) {
                        trace.log(TraceLevel.ERROR, "TACLogger.sendPostInvoke(): event is null.");
                    }
                    else {
                        // set the flag indicating that activate was called
                        event.setJoltActivated(true);

                        trace.log(TraceLevel.VERBOSE, "TACLogger.sendPostInvoke(): calling storeActivatorString.");
                        event.storeActivatorString(RecordFilter.createActivatorString(
                            0,
                            event,
                            configMgr));
                        trace
                            .log(TraceLevel.VERBOSE, "TACLogger.sendPostInvoke(): completed call to storeActivatorString");
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.sendPostInvoke()", t);
            }
        }

    }
    
    /**
     * Returns the current thread's TACEvent, or null when PSoft recording is off, no context
     * exists or the context has no event. With a socket it records the local address, the local
     * port as a decimal string and the remote host's name; getHostName may perform a reverse name
     * lookup. Exceptions from these socket calls are logged, and the event is still returned.
     */
    public static Object sendPreInvoke(Object networkHandler, Object ioBuffer, Socket socket) {
        TACEvent event = null;
        if (recordingTACPSoftData) {
            TACThreadContext context = (TACThreadContext) threadLocal.get();
            if (context != null) {
                event = context.getTACEvent();
                if (event == null) {
                    trace.log(TraceLevel.ERROR, "sendPreInvoke() - got a null TACEvent from ThreadLocal.");
                }
                else {
                    try {
                        if (socket != null) {
                            event.setLocalIP(socket.getLocalAddress().getHostAddress());
                            event.setLocalPort("" + socket.getLocalPort());
                            event.setTuxedoHostName(socket.getInetAddress().getHostName());
                        }
                    }
                    catch (Throwable t) {
                        trace.log(TraceLevel.ERROR, "TACLogger.sendPreInvoke()", t);
                    }
                }
            }
        }
        return event;
    }

    /**
     * Opens an EJB level only when no HTTP or EJB level is open on this thread, so an EJB called
     * inside a tracked HTTP request or inside another EJB does not replace the outer tag. A
     * missing context gets a brand-new TACEvent, not the session-held one the PSoft HTTP path
     * uses.
     */
    protected static void loggerBeginEjbJVM(String capture, Object ejbobj, String className, String methodName) {

        // if we're collecting PeopleSoft data
        if (recordingTACPSoftData) {

            try {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginEjbJVM(), className: " + className +
                        ", methodName: " + methodName);
                }

                className = getClassName(className);
                methodName = getMethodName(methodName);

                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginEjbJVM(), className: " + className +
                        ", methodName: " + methodName);
                }

                // retrieve the thread context
                TACThreadContext context = null;
                if (threadLocal.get() == null) {
                    context = new TACThreadContext(new TACEvent(configMgr));
                    threadLocal.set(context);

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TacLogger.loggerBeginEjbJVM() new context " +
                            "was created with the new TAC event");
                    }
                }
                else {
                    context = (TACThreadContext) threadLocal.get();
                }

                // get the TACEvent for the request
                TACEvent event = context.getTACEvent();
                if (event != null) {
                    // As on the HTTP path, this is set before the stack check, so nested EJB
                    // begins also move the begin timestamp.
                    event.setBeginEjbTimestamp(I3CommonTime.getTime());
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginEjbJVM() begin EJB time was set to " +
                            event.getBeginEjbTimestamp() + " for class: " + className + ", method: " + methodName);
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginEjbJVM() no event was found for class " +
                            className + ", method: " + methodName + ". Begin EJB time is not set");
                    }
                }
                // update the TACEvent for this request to an ejb server leaf node
                if (event != null && context.getEjbStackSize() == 0 && context.getHttpStackSize() == 0) {
                    // push the Ejb stack in order to not log nested EJB calls
                    context.pushEjbStack();

                    // An EJB-rooted event is tagged className.methodName, for example
                    // AccountBean.getBalance.
                    event.setEjbClassName(className);
                    event.setEjbMethodName(methodName);
                    event.setTagName(className + "." + methodName);

                    threadLocal.set(context);
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        StringBuffer debugMsgSbf = new StringBuffer("loggerBeginEjbJVM " +
                            "TAC Event not pushed because ");
                        if (event == null) {
                            debugMsgSbf.append("TAC event is NULL");
                        }
                        else {
                            debugMsgSbf.append("HTTP Stack Trace size = ");
                            debugMsgSbf.append(context.getHttpStackSize());

                            debugMsgSbf.append(", EJB Stack Trace size = ");
                            debugMsgSbf.append(context.getEjbStackSize());
                        }
                        trace.log(TraceLevel.VERBOSE, debugMsgSbf.toString());
                    }
                }

            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerBeginEjbJVM()", t);
            }
        }

    }

    protected static void loggerEndEjbJVM(String capture, Object obj, String className, String methodName) {

        if (recordingTACPSoftData) {

            try {
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "loggerEndEjbJVM()");
                }

                className = getClassName(className);
                methodName = getMethodName(methodName);

                // retrieve the thread context
                TACThreadContext context = (TACThreadContext) threadLocal.get();

                if (context != null) {

                    TACEvent event = context.getTACEvent();

                    // Pops only when an EJB level is open, so an end whose begin was nested or
                    // skipped leaves the counter untouched.
                    if (event != null && context.getEjbStackSize() > 0) {

                        context.popEjbStack();

                        if (event != null && context.ejbStackIsEmpty()) {
                            event.setEndEjbTimestamp(I3CommonTime.getTime());
                            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE) && event.getBeginEjbTimestamp() == 0) {
                                trace.log(TraceLevel.VERBOSE,
                                    "TACLogger.loggerEndEjbJVM() begin EJB time not set for class: " + className +
                                        ", method: " + methodName);
                            }

                            // Send the event data off to the admin implementation:
                            // only send and clear the state if the jolt method was invoked,
                            // otherwise, keep saving the state
                            if (event.getJoltActivated()) {
                                // Same activation rule as loggerEndPSoftHttp, but the event's
                                // session id is left as it is.
                                tacAdmin.writeData(event.copy());
                                event.setJoltActivated(false);
                                event.resetActivatorHashList();
                            }
                            // Clearing the context ends tracking for this thread; the next begin
                            // on it starts a new context.
                            threadLocal.set(null);
                        }

                    }
                    else {
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndEjbJVM(): " + "event is null.");
                        }
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.loggerEndEjbJVM(): context is null.");
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerEndHttp()", t);
            }
        }

    }

    /**
     * The WebApps begin pushes an HTTP level on every call, nested or not, and fills in request
     * details only on the first level. The event comes from getTACEvent, a new object per request,
     * so nothing carries over between requests of the same session.
     */
    protected static void loggerBeginWebAppsHttp(String capture, Object servlet, Object request, String className,
        String methodName) {

        if (recordingTACWebAppsData) {

            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "loggerBeginWebAppsHttp invoked: " +
                    "loggerBeginWebAppsHttp(String invocationType, Object servlet, Object request, String className, String methodName)");
                trace.log(TraceLevel.DEBUG, "TacLogger.loggerBeginWebAppsHttp invoked for class: " + className +
                    " method: " + methodName);
            }

            try {
                TACThreadContext context = null;

                // retrieve the thread context
                if (threadLocal.get() == null) {
                    context = new TACThreadContext(getTACEvent(request));
                    threadLocal.set(context);

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TacLogger.loggerBeginWebAppsHttp() new context " +
                            "was created with the new TAC event");
                    }
                }
                else {
                    context = (TACThreadContext) threadLocal.get();
                }

                // Push the HTTP Stack
                context.pushHttpStack();

                // get the TACEvent for the request
                TACEvent event = context.getTACEvent();
                if (event != null) {
                    // As on the PSoft path, nested begins also overwrite this timestamp before the
                    // level check below.
                    event.setBeginHttpTimestamp(I3CommonTime.getTime());
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.loggerBeginWebAppsHttp() begin HTTP time was set to " +
                            event.getBeginHttpTimestamp() + " for class: " + className + ", method: " + methodName);
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE,
                            "TACLogger.loggerBeginWebAppsHttp() no event was found for class " + className +
                                ", method: " + methodName + ". Begin HTTP time is not set");
                    }
                }

                // A count of exactly 1 means this call made the first push on the context; deeper
                // calls only moved the timestamp above.
                if (event != null && context.getHttpStackSize() == 1) {

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "    System.currentTimeMillis() = " +
                            System.currentTimeMillis());
                        trace.log(TraceLevel.VERBOSE, "    I3CommonTime.getTime() = " + I3CommonTime.getTime());
                        trace.log(TraceLevel.VERBOSE, "    loggerBeginHttp:  calling event.setBeginHttpTimestamp("
                            + I3CommonTime.getTime() + ")");
                    }

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "    loggerBeginHttp:  calling event.setTagName("
                            + className + "." + methodName + ")");
                    }

                    // Set the tag name, optionally including the URI and query string
                    if (HTTPLoggerWrapper.do_log_uri) {
                        // Unlike the PSoft tag, this one keeps className and methodName in front
                        // and uses the trimmed, lower-cased URI with dots turned into underscores.
                        // Example: class Srv, method service, URI /Home.do with trimming off and
                        // query a=1 give Srv.service:URI__/home_do,a_1.
                        String url = trimURI(HttpServletRequestUtilities.getHttpURI(request));
                        String queryStr = HTTPLoggerWrapper.createHttpQueryString(request, true);

                        String uri = "";
                        if (url != null) {
                            uri = "URI__" + url.replace('.', '_') + "";
                        }

                        String methodNameWithArgs = "";
                        if (queryStr != null && !queryStr.equalsIgnoreCase("")) {
                            methodNameWithArgs = methodName + ":" + uri + "," + queryStr.replace('=', '_');
                        }
                        else if (!uri.equalsIgnoreCase("")) {
                            methodNameWithArgs = methodName + ":" + uri;
                        }
                        else {
                            methodNameWithArgs = methodName;
                        }

                        event.setTagName(className + "." + methodNameWithArgs);
                    }
                    else {
                        event.setTagName(className + "." + methodName);
                    }

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "    loggerBeginHttp:  calling event.setHttpURI("
                            + HttpServletRequestUtilities.getHttpURI(request) + ")");
                    }

                    // The URI is trimmed again here instead of reusing url, because url is set
                    // only when URI logging is on.
                    event.setHttpURI(trimURI(HttpServletRequestUtilities.getHttpURI(request)));

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "    loggerBeginHttp:  calling event.setHttpMethod("
                            + HttpServletRequestUtilities.getHttpMethod(request) + ")");
                    }

                    event.setHttpMethod(HttpServletRequestUtilities.getHttpMethod(request));
                }
                else {

                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        StringBuffer debugMsgSbf = new StringBuffer("loggerBeginWebAppsHttp " +
                            "TAC Event begin not fully processed because ");
                        if (event == null) {
                            debugMsgSbf.append("TAC event is NULL");
                        }
                        else {
                            debugMsgSbf.append("HTTP Stack Trace size = ");
                            debugMsgSbf.append(context.getHttpStackSize());

                            debugMsgSbf.append(", EJB Stack Trace size = ");
                            debugMsgSbf.append(context.getEjbStackSize());
                        }
                        trace.log(TraceLevel.VERBOSE, debugMsgSbf.toString());
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerBeginWAHttp()", t);
            }
        }
    }

    /**
     * Pops on every call and writes the event once the HTTP count is empty. No activation check
     * applies here, so every outermost WebApps request is written, and then the context is
     * dropped.
     */
    protected static void loggerEndWebAppsHttp(String capture, Object servlet, Object request, String className,
        String methodName) {

        if (recordingTACWebAppsData) {

            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "loggerEndWebAppsHttp invoked: " +
                    "loggerEndWebAppsHttp(String invocationType, Object servlet, Object request, String className, String methodName)");
            }

            try {

                // A null context means no WebApps begin ran on this thread since the last write,
                // for example when recording was switched on mid-request; nothing is then popped
                // or written.
                TACThreadContext context = (TACThreadContext) threadLocal.get();
                if (context != null) {

                    // The pop is unconditional, matching the unconditional push in
                    // loggerBeginWebAppsHttp, so begins and ends must pair one-to-one on a thread
                    // for the count to reach empty at the outermost end.
                    context.popHttpStack();

                    // get the TACEvent for the request
                    TACEvent event = context.getTACEvent();
                    if (event != null && context.httpStackIsEmpty()) {

                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "    System.currentTimeMillis() = " +
                                System.currentTimeMillis());
                            trace.log(TraceLevel.VERBOSE, "    I3CommonTime.getTime() = " + I3CommonTime.getTime());
                            trace.log(TraceLevel.VERBOSE, "    loggerEndHttp: calling event.setEndHttpTimestamp("
                                + I3CommonTime.getTime() + ")");
                        }

                        event.setEndHttpTimestamp(I3CommonTime.getTime());
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            if (event.getBeginHttpTimestamp() == 0) {
                                trace.log(TraceLevel.VERBOSE,
                                    "TACLogger.loggerEndWebAppsHttp() begin HTTP time not set for class: " +
                                        className + ", method: " + methodName);
                            }

                            trace.log(TraceLevel.VERBOSE, "    loggerEndHttp: calling tacAdmin.writeData()");
                        }

                        // Send the event data off to the admin implementation:
                        tacAdmin.writeData(event.copy());

                        threadLocal.set(null);
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG,
                            "    The TACThreadContext was null. This could be due to TAC being turned off. " +
                                "TAC data will be inconsistent");
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerEndHttp()", t);
            }
        }
    }

    /**
     * JDBC hook installed as a LoggerWrapper. Its begin and end always call the superclass first,
     * then track SQL statements on the current thread's event, but only when WebApps recording is
     * on and an HTTP begin has already created a context.
     */
    public static class JDBCLoggerWrapper extends LoggerWrapper {

        public void begin(int messageType, long timestamp, String invocationType, String className, String methodName,
            Object capture, SQLInfos sql) {

            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "loggerBeginJdbc invoked");
            }

            try {
                // Call the real Logger first
                super.begin(messageType, timestamp, invocationType, className, methodName, capture, sql);

                TACThreadContext context = (TACThreadContext) threadLocal.get();

                // Without a context nothing is pushed, so JDBC calls outside a tracked request are
                // neither counted nor recorded; end applies the same test before popping.
                if (recordingTACWebAppsData && context != null) {

                    trace.log(TraceLevel.VERBOSE, "   recording JDBC data.");

                    // Increase the JDBC Stack
                    context.pushJdbcStack();

                    TACEvent event = context.getTACEvent();

                    // Record this JDBC call only if the call is
                    // (1) not nested (stack count == 1) and
                    // (2) Criteria are matched via methodAndSqlMatchCriteria()
                    if (event != null && context.getJdbcStackSize() == 1 &&
                        methodAndSqlMatchCriteria(methodName, sql.getSql())) {

                        // Only the outermost JDBC call whose method name contains execute and
                        // whose SQL is not blank gets a SQLStatement. De-duplication keys on
                        // sql.hashCode() of the SQLInfos object as a decimal string, not on the
                        // hash of the SQL text traced above.
                        SQLStatement sqlStatement = null;

                        // If the trace logging level is VERBOSE, log more data for
                        // better alignment of the data in TAC with the data in the
                        // debug trace
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "   loggerBeginJdbc event != null");
                            trace.log(TraceLevel.VERBOSE, "   sql statement = " + sql.getSql());
                            trace.log(TraceLevel.VERBOSE,
                                "   sql statement String hashCode = " + sql.getSql().hashCode());
                            trace.log(TraceLevel.VERBOSE, "   sql statement hashCode = " + sql.hashCode());
                        }

                        // Synchronize to ensure thread-safe operations on cache
                        synchronized (sqlStatementCache) {

                            // If this hashCode is not in the sqlStatementCache
                            if (!sqlStatementCache.contains("" + sql.hashCode())) {

                                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                    trace.log(TraceLevel.VERBOSE, "   sqlStatementCache does not contain hashCode.");
                                    trace.log(TraceLevel.VERBOSE, "   sqlStatementCache.size() = " +
                                        sqlStatementCache.size());
                                }

                                // As part of the cache offloading to keep below cacheLimit, remove range
                                if (sqlStatementCache.size() == cacheLimit) {
                                    // Contains, trim and add all run under one lock on the shared
                                    // list, so two threads cannot both treat the same hash as new.
                                    // Example: once 10000 hashes are held, the next new one
                                    // removes entries 0 to 249 and is added, leaving 9751; the
                                    // equality test trims only at exactly cacheLimit.
                                    sqlStatementCache.removeRange(0, 250);
                                }

                                // Add the hashCode to the cache
                                sqlStatementCache.add("" + sql.hashCode());

                                // Create a new SQL Statement object
                                sqlStatement = new SQLStatement(sql.getSql(), configMgr.getJvmId());
                            }
                            else {
                                // This sql statement has already been recorded
                                // so set the SQL Statement Text to NULL
                                sqlStatement = new SQLStatement("NULL", configMgr.getJvmId());
                            }
                        }

                        // add the hash code to the statement
                        sqlStatement.setJavaHashCode("" + sql.hashCode());

                        // Set the start time of the SQL statement
                        sqlStatement.setBeginJdbcTimestamp(I3CommonTime.getTime());

                        // A first sighting carries the full SQL text and a repeat carries the text
                        // NULL, but both get the same hash string and a fresh begin timestamp. The
                        // end hook later completes whichever statement the event reports as
                        // current.
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "   storing SqlStatement in TACEvent.");
                            trace.log(TraceLevel.VERBOSE, "   " + sqlStatement.toString());
                        }

                        // Store the SQL Statement data available so far in the TACEvent
                        event.storeSqlStatement(sqlStatement);
                    }
                    else {
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                            trace.log(TraceLevel.DEBUG,
                                "   NOT recording JDBC data. See VERBOSE logging for criteria");
                        }

                        // If the trace logging level is VERBOSE, log more data for
                        // better alignment of the data in TAC with the data in the
                        // debug trace
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "   Criteria: 'event != null' = " + (event != null));
                            trace.log(TraceLevel.VERBOSE, "   Criteria: 'context.getJdbcStackSize() == 1)' = " +
                                (context.getJdbcStackSize() == 1));
                            trace.log(TraceLevel.VERBOSE, "   Criteria: 'methodAndSqlMatchCriteria' = " +
                                methodAndSqlMatchCriteria(methodName, sql.getSql()));
                        }
                    }
                }
                else {
                    // Not presently passing the JDBC data to TAC for recording
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG,
                            "   NOT passing JDBC data to TAC for logging. See VERBOSE logging for criteria");
                    }
                    // If the trace logging level is VERBOSE, log more data for
                    // better alignment of the data in TAC with the data in the
                    // debug trace
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "   Criteria: 'recordingTACWebAppsData' = " +
                            recordingTACWebAppsData);
                        trace.log(TraceLevel.VERBOSE, "   Criteria: 'context != null' = " + (context != null));
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerBeginJdbc()", t);
            }
        }

        public void end(int messageType, long timestamp, String invocationType, String className, String methodName,
            Object capture, SQLInfos sql) {

            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "loggerEndJdbc invoked");
            }

            try {
                // Call the real Logger first
                super.end(messageType, timestamp, invocationType, className, methodName, capture, sql);

                TACThreadContext context = (TACThreadContext) threadLocal.get();

                // The pop runs whenever the flag and a context are present, mirroring begin, and
                // the statement is completed only when the JDBC count is back to empty.
                if (recordingTACWebAppsData && context != null) {

                    // Decrement the stack count
                    context.popJdbcStack();

                    // Set the sql statement information
                    TACEvent event = context.getTACEvent();

                    // Log this SQL Statement only if:
                    // (1) the JDBC stack is empty (no nested SQL call) and
                    // (2) the event is not null
                    if (event != null && context.jdbcStackIsEmpty()) {

                        // Get the sql statement from the TAC Event
                        SQLStatement currentSqlStatement = event.getCurrentSqlStatement();

                        // Store the activators only if the sql statement is not null
                        // and matches the criteria

                        if (currentSqlStatement != null &&
                            methodAndSqlMatchCriteria(methodName, currentSqlStatement.getSqlStatement())) {
                            // The criteria see the text stored at begin, so a repeat statement
                            // holding NULL still passes, since that text is non-blank. The
                            // activator string goes on the event, and the end time on the current
                            // statement.
                            event.storeActivatorString(RecordFilter.createActivatorString(
                                2,
                                event,
                                configMgr));

                            long jdbcEndTime = I3CommonTime.getTime();
                            // Set the end time of the JDBC Call
                            currentSqlStatement.setEndJdbcTimestamp(jdbcEndTime);

                            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                trace.log(TraceLevel.VERBOSE, "   setEndJdbcTimestamp(" + jdbcEndTime +
                                    ") for SqlStatement index " + currentSqlStatement.getStatementIndex());
                            }

                        }
                    }
                    else {
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {

                            trace.log(TraceLevel.VERBOSE, "TAC is not logging this event with criteria: ");
                            trace.log(TraceLevel.VERBOSE, "     context.jdbcStackIsEmpty()=" +
                                context.jdbcStackIsEmpty());
                            trace.log(TraceLevel.VERBOSE, "     event != null: " + (event != null));
                        }
                    }
                }
                else {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "Not passing this event to TAC for logging due to criteria:");
                        trace.log(TraceLevel.VERBOSE, "     recordingTACWebAppsData=" + recordingTACWebAppsData);
                        trace.log(TraceLevel.VERBOSE, "     context != null: " + (context != null));
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.loggerEndJdbc()", t);
            }
        }
    }

    /**
     * Matches when methodName contains execute anywhere and sql has non-whitespace content.
     * Examples: executeQuery with SELECT 1 matches, while prepareStatement, or execute with a
     * blank string, does not. The test is case-sensitive, so Execute does not match.
     */
    protected static boolean methodAndSqlMatchCriteria(String methodName, String sql) {
        boolean criteriaMatch = false;

        criteriaMatch = ((methodName != null) && (methodName.indexOf("execute") > -1) && (sql != null) && (sql.trim()
            .length() > 0));

        if (!criteriaMatch) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "    Criteria match failed for methodname=" + methodName + " and sql=" +
                    sql);
            }
        }
        return criteriaMatch;
    }

    /**
     * Private method that handles the trimming of any leading and trailing data from 
     * the uri.
     * @param uri (String) Name of uri to trim
     * @return uri (String) - trimmed up URI
     */
    private static String trimURI(String uri) {

        // First of all, convert the uri string to lower case for
        // case-insensitive comparison during trimming.
        uri = uri.toLowerCase();

        // Example with prefix /App and suffix .do: /App/Home.DO is lower-cased to /app/home.do,
        // loses /app to become /home.do, then loses .do to become /home. The suffix test sees the
        // URI already stripped of its prefix.
        if (trimEnabled) {
            // Check if there are any prefixes to trim. 
            // trimming any prefix on the URI string if found

            if (prefixList.size() > 0) {
                // Only the first matching prefix in list order is removed, so with /a listed
                // before /app, the URI /app/x becomes pp/x. The suffix loop below follows the same
                // first-match rule.
                for (int i = 0; i < prefixList.size(); i++) {

                    String tmpstr = (String) prefixList.get(i);

                    // compare in lower case as well
                    tmpstr = (tmpstr != null) ? tmpstr.toLowerCase() : tmpstr;

                    // compare the prefix with the uri
                    if (uri.startsWith(tmpstr)) {
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "Triming prefix " + tmpstr + " from " + uri);
                        }

                        uri = uri.substring(tmpstr.length());

                        // stop as soon as the first match is found
                        break;
                    }
                }
            }

            // Then check if there are any suffix to trim. 
            // trimming any suffix on the URI string if found

            if (suffixList.size() > 0) {
                for (int i = 0; i < suffixList.size(); i++) {

                    String tmpstr = (String) suffixList.get(i);

                    // compare in lower case as well
                    tmpstr = (tmpstr != null) ? tmpstr.toLowerCase() : tmpstr;

                    if (uri.endsWith(tmpstr)) {
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "Triming suffix " + tmpstr + " from " + uri);
                        }

                        uri = uri.substring(0, uri.length() - tmpstr.length());

                        // stop as soon as the first match is found
                        break;
                    }
                }
            }
        }

        // If trimming is not enabled, the lower-cased URI string is returned.
        return uri;
    }

    /**
     * These overloads fill the missing servlet or capture with null and delegate to the
     * five-argument form, which still calls the base Logger before any TAC work.
     */
    public static void loggerBeginHttp(Object request, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerBeginHttp invoked: " +
                "loggerBeginHttp(Object request, String className, String methodName)");
        }
        loggerBeginHttp(null, null, request, className, methodName);
    }

    public static void loggerBeginHttp(Object servlet, Object request, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerBeginHttp invoked: " +
                "loggerBeginHttp(Object servlet, Object request, String className, String methodName)");
        }
        loggerBeginHttp(null, servlet, request, className, methodName);
    }

    /**
     * A call whose first argument has static type String resolves here rather than to the servlet
     * overload, because String is the more specific parameter type.
     */
    public static void loggerBeginHttp(String capture, Object request, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerBeginHttp invoked: " +
                "loggerBeginHttp(String invocationType, Object request, String className, String methodName)");
        }
        loggerBeginHttp(capture, null, request, className, methodName);
    }

    public static void loggerBeginHttp(String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerBeginHttp invoked: " +
                "loggerBeginHttp(String className, String methodName)");
        }
        // These overloads pass no request, so the TAC paths receive null where a request is
        // expected. The warning is logged on each such call whenever either flag is on, without a
        // level check, and the call still proceeds.
        if (recordingTACPSoftData || recordingTACWebAppsData) {
            trace.log(TraceLevel.WARNING, "    loggerBeginHttp invoked with insufficient params for TAC. " +
                " Attempting to continue. ");
        }
        loggerBeginHttp(null, null, null, className, methodName);
    }

    public static void loggerBeginHttp(String capture, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerBeginHttp invoked: " +
                "loggerBeginHttp(String invocationType, String className, String methodName)");
        }
        if (recordingTACPSoftData || recordingTACWebAppsData) {
            trace.log(TraceLevel.WARNING, "    loggerBeginHttp invoked with insufficient params for TAC. " +
                " Attempting to continue. ");
        }
        loggerBeginHttp(capture, null, null, className, methodName);
    }

    /**
     * The end overloads mirror the begin overloads, including the capture-versus-servlet overload
     * resolution for a String first argument.
     */
    public static void loggerEndHttp(Object request, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerEndHttp(Object, String, String) invoked: " +
                "loggerEndHttp(Object request, String className, String methodName)");
        }
        loggerEndHttp(null, null, request, className, methodName);
    }

    public static void loggerEndHttp(Object servlet, Object request, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerEndHttp invoked: " +
                "loggerEndHttp(Object servlet, Object request, String className, String methodName)");
        }
        loggerEndHttp(null, servlet, request, className, methodName);
    }

    public static void loggerEndHttp(String capture, Object request, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerEndHttp invoked: " +
                "loggerEndHttp(String invocationType, Object request, String className, String methodName)");
        }
        loggerEndHttp(capture, null, request, className, methodName);
    }

    public static void loggerEndHttp(String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerEndHttp invoked: " +
                "loggerEndHttp(String className, String methodName)");
        }
        // Same warning rule as the two-argument begin overload: no request reaches the TAC end
        // paths.
        if (recordingTACPSoftData || recordingTACWebAppsData) {
            trace.log(TraceLevel.WARNING, "loggerEndHttp invoked with insufficient params for TAC. " +
                " Attempting to continue. ");
        }
        loggerEndHttp(null, null, null, className, methodName);
    }

    public static void loggerEndHttp(String capture, String className, String methodName) {
        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, "loggerEndHttp invoked: " +
                "loggerEndHttp(String invocationType, String className, String methodName)");
        }
        if (recordingTACPSoftData || recordingTACWebAppsData) {
            trace.log(TraceLevel.WARNING, "    loggerEndHttp invoked with insufficient params for TAC. " +
                " Attempting to continue. ");
        }
        loggerEndHttp(capture, null, null, className, methodName);
    }

    /**
     * Cached values for one jolt session, with no synchronization of its own. Reads and writes of
     * the map are guarded by locking joltSessions.
     */
    static class JoltSessionDetails {
        /**
         * Values copied from the event by getJoltSession. The session id is never 0 here, because
         * the cache is seeded only from events with a nonzero id.
         */
        public String peopleSoftID;
        public int tuxedoSessionID;
        /**
         * Renders as [peopleSoftID, tuxedoSessionID], for example [user1, 42], which appears in
         * the cache dump traced by getJoltSession.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("[").append(peopleSoftID);
            sb.append(", ").append(tuxedoSessionID);
            sb.append("]");
            return sb.toString();
        }
    }
    
    /**
     * Uses reqId as the event's session id, replacing any id from openConnection or the cache,
     * marks the event activated and stores an activator string. The next outermost end on the
     * PSoft HTTP or EJB path therefore writes the event.
     */
    public static void sendWtcCorbaRequest(int reqId) {
        if (recordingTACPSoftData) {
            try {
                // get context from thread local
                TACThreadContext context = (TACThreadContext) threadLocal.get();
                if (context == null) {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.sendWtcRequest() : context is null.");
                    }
                }
                else {
                    TACEvent event = context.getTACEvent();
                    if (event == null) {
                        trace.log(TraceLevel.ERROR, "TACLogger.sendWtcRequest(): event is null.");
                    }
                    else {
                        event.setTuxedoSessionId(reqId);
                        event.setJoltActivated(true);
                        trace.log(TraceLevel.VERBOSE, "TACLogger.sendWtcRequest(): calling storeActivatorString.");
                        event.storeActivatorString(RecordFilter.createActivatorString(
                            0,
                            event,
                            configMgr));
                        trace.log(TraceLevel.VERBOSE,
                            "TACLogger.sendWtcRequest(): completed call to storeActivatorString");
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.sendPostInvoke()", t);
            }
        }

    }
    
    /**
     * Handles this entry point exactly as sendWtcCorbaRequest does: session id from reqId,
     * activation flag and activator string.
     */
    public static void sendWtcJatmiRequest(int reqId) {
        if (recordingTACPSoftData) {
            try {
                // get context from thread local
                TACThreadContext context = (TACThreadContext) threadLocal.get();
                if (context == null) {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "TACLogger.sendWtcRequest() : context is null.");
                    }
                }
                else {
                    TACEvent event = context.getTACEvent();
                    if (event == null) {
                        trace.log(TraceLevel.ERROR, "TACLogger.sendWtcRequest(): event is null.");
                    }
                    else {
                        event.setTuxedoSessionId(reqId);
                        event.setJoltActivated(true);
                        trace.log(TraceLevel.VERBOSE, "TACLogger.sendWtcRequest(): calling storeActivatorString.");
                        event.storeActivatorString(RecordFilter.createActivatorString(
                            0,
                            event,
                            configMgr));
                        trace.log(TraceLevel.VERBOSE,
                            "TACLogger.sendWtcRequest(): completed call to storeActivatorString");
                    }
                }
            }
            catch (Throwable t) {
                trace.log(TraceLevel.ERROR, "TACLogger.sendPostInvoke()", t);
            }
        }
    }
}
