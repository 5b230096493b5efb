package com.sydalia.javaperf.log;

import com.sydalia.ifweb.Shared.patterns.AbstractPatternsMethod;
import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Adds the HTTP request's method, URI and selected query parameters to the method events logged by
 * LoggerWrapper. Requests are handled reflectively as plain Objects, so a class that does not
 * implement javax.servlet.http.HttpServletRequest yields the blank string " " rather than null.
 */
public class HTTPLoggerWrapper extends LoggerWrapper {

    private static Trace trace = Trace.getInstance(HTTPLoggerWrapper.class);

    /**
     * Limit the length of URI strings we log to the first 200 characters.
     */
    public static final int MAX_URI_LENGTH = 200;

    /**
     * The delimiters used in the various query strings.
     */
    public static final String QUERY = "?";

    public final static String AMPERSAND = "&";
    public static final String WILDCARD = "*";

    /**
     * Maximum thread stack depth we support in the thread local variable.
     */
    public final static int MAX_HTTP_THREAD_STACK_DEPTH = 100;

    // Stack depth of the top-level HTTP call. The URI captured at this depth
    // is kept in a thread local and used for all the methods called beneath it.
    public final static int HTTP_TOP_CALL = 1;

    // A flag indicating whether we do query string param logging.
    // Based on bootstrap config item "indepth.j2ee.http.request.query.parameters".
    public static boolean do_http_param_logging;

    // A flag to provide verbose console output for each parameter log
    // call. Takes effect only if do_http_param_logging is true. 
    // Based on bootstrap config item "indepth.j2ee.verbose.parameters".
    private final static boolean do_verbose_param_logging;

    // A flag for whether we're to extract and log the HTTP URI.
    // Based on bootstrap config item "indepth.j2ee.log.uri".
    // By default, we log the URL path.
    public static boolean do_log_uri;

    // A flag indicating whether to send any URI info for any method.
    // Default false.
    // Based on bootstrap config item "indepth.j2ee.ignore.uri".
    // If true, then URI info will NOT be sent for any method; if false, then use do_log_uri to see if URI info will be sent for any method.
    protected final static boolean do_ignore_uri;

    // A flag for whether we're to extract and log the MVC action.
    // Based on bootstrap config item
    // "indepth.j2ee.log.action".
    // By default, we do not log the action.
    public static boolean do_log_mvc_action;

    // Names of the query parameters to log; "*" logs the whole query string.
    public static Set http_param_list;

    /**
     * Each reflective cache maps a request class either to its resolved Method or to the sentinel,
     * so the interface search runs at most once per class for that cache.
     */
    private final static HashMap methodCache = new HashMap();
    private final static HashMap queryCache = new HashMap();
    /**
     * Compared by reference (==) in the method, query and URI lookups. It marks a class whose
     * hierarchy has no HttpServletRequest interface.
     */
    private final static String sentinel = "not-a-HttpServletRequest";
    private final static HashMap uriCache = new HashMap();
    private final static HashMap headerCache = new HashMap();
    private final static HashMap attCache = new HashMap();
    private static ArrayList patternList = new ArrayList();

    /**
     * On failure the list is set to null, and applyWebPatterns retries the load on every later
     * call until it succeeds.
     */
    private static void refreshPatternsList() {
        try {
            patternList = ConfigurationManager.getInstance().getPatternList();
        } catch (Throwable t) {
            t.printStackTrace();
            patternList = null;
        }
    }

    /**
     * Reloads the web URI patterns from the configuration.
     */
    public void configurationChanged() {
        refreshPatternsList();
    }

    static {
        // When the property is absent, http_param_list stays null. Every read of that list is
        // guarded by do_http_param_logging, which is false in that case.
        String http_param_val = BootstrapProperties.getInstance().getProperty("indepth.j2ee.http.request.query.parameters");
        if (http_param_val == null) {
            do_http_param_logging = false;
        } else {
            http_param_list = HTTPLoggerWrapper.createHttpParamList(http_param_val);
            do_http_param_logging = (http_param_list != null);
        }
        do_verbose_param_logging = "true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.verbose.parameters"));

        // URI logging is on unless the property is exactly "false". The other flags are off unless
        // the property is exactly "true".
        do_log_uri = !"false".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.log.uri"));
        do_ignore_uri = "true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.ignore.uri"));

        do_log_mvc_action = "true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.log.action"));

        // Runs last, so the pattern list is loaded only after all the flags are set.
        refreshPatternsList();
    }

    /**
     * begin - internal method which writes the beginning of the method event
     * together with the HTTP method and URI of the request
     *
     * @param     messageType - the type of the message
     * @param     timestamp - The time of the event
     * @param     invocationType - The invocation type
     * @param     className - The name of the class on which this message is about
     * @param     methodName - The name of the method
     * @param     capturedArguments - the captured argument, possibly an HttpServletRequest
     * @param     sql - SQL information
     */
    public void begin(int messageType, long timestamp, String invocationType, String className, String methodName,
            Object capturedArguments,
            SQLInfos sql) {

        // The blank string " " means "no value" throughout, and it is what gets sent when nothing
        // is captured.
        String httpUri = " ";
        String httpMethod = " ";
        String capturedArgumentString = " ";

        // Set the HTTP method, URI and action in the current method's event.
        if (capturedArguments != null && !do_ignore_uri && do_log_uri) {

            // If the user set attribute logger.struts2Action to the action name, use that value.
            if (do_log_mvc_action && !Logger.struts2Action.get().toString().equals(" ")) {
                // The user-set action is used once: it is read here and then reset to " ", so the
                // next event does not reuse it.
                capturedArgumentString = Logger.struts2Action.get().toString();
                Logger.struts2Action.set(" ");
            } else // If we are the top of the http call.
            if (((int[]) Logger.threadStackDepth.get())[0] == this.HTTP_TOP_CALL) {
                httpMethod = HTTPLoggerWrapper.getHttpMethod(capturedArguments);
                httpUri = HTTPLoggerWrapper.getHttpURI(capturedArguments);
                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    trace.log(TraceLevel.VERBOSE, "Got httpURI: " + httpUri + " class: " + className + " method: "
                            + methodName + " capturedArgsString: " + capturedArgumentString);
                }


                // getHttpURI returns " " for a class that is not a request, so a non-request
                // argument still passes this check (its length is 1).
                if (httpUri != null && httpUri.length() > 0) {
                    URIParser.setUri(httpUri);
                    if (URIParser.uriContainsiView()) {
                        capturedArgumentString = URIParser.getIViewName();
                        trace.log(TraceLevel.VERBOSE, " iView:" + capturedArgumentString + " URI:" + httpUri);
                    } else {
                        if (do_http_param_logging && capturedArguments != null) {
                            if (do_verbose_param_logging) {
                                System.out.print("\nServlet \"" + className
                                        + "." + methodName + "\" ");
                            }
                            capturedArgumentString = HTTPLoggerWrapper.createHttpQueryString(capturedArguments, true);
                        }

                        if (capturedArgumentString != null && capturedArgumentString.trim().length() > 0) {
                            // With selected parameters, the result looks like
                            // "/app/page?id=7&lang=en".
                            httpUri = httpUri + QUERY + capturedArgumentString;
                        }
                    }
                    // Limit the URI, including any query parameters, to MAX_URI_LENGTH characters.
                    if (httpUri.length() > MAX_URI_LENGTH) {
                        // The limit covers the path plus the query. For example, a 180-character
                        // path, the "?" and a 30-character query make 211 characters, which are
                        // cut to 200.
                        httpUri = httpUri.substring(0, MAX_URI_LENGTH);
                    }
                    // From here on, the argument string sent with this event is the full,
                    // truncated URI.
                    capturedArgumentString = httpUri;
                }

                // Kept for this method and all methods called beneath it.
                HTTPLoggerWrapper.httpQueryString.set(capturedArgumentString);
            }
        }
        // Track the incoming HTTP call depth and pick up the SmartLink color at its top.
        this.manageHttpThreadStackDepth(0);
        if (capturedArguments != null && ((int[]) httpIncomingThreadStackDepth.get())[0] == HTTP_TOP_CALL) {
            extractHTTPIncomingColor(capturedArguments, className, methodName);
        }

        // Set per event and cleared again at the start of end().
        LoggerDTO.getLoggerPassedData().setHttpUril(httpUri);
        LoggerDTO.getLoggerPassedData().setHttpMethod(httpMethod);

        Logger.sendLogMessage0(messageType, invocationType, capturedArguments, capturedArgumentString, className, methodName, 0, sql, timestamp);
    }

    public void end(int messageType, long timestamp, String invocationType, String className, String methodName,
            Object capturedArguments, SQLInfos sql) {

        // Cleared first, so an end event that does not reach the stored-URI branch sends blanks.
        LoggerDTO.getLoggerPassedData().setHttpUril(" ");
        LoggerDTO.getLoggerPassedData().setHttpMethod(" ");


        String capturedArgumentString = " ";
        if (capturedArguments != null && !do_ignore_uri && do_log_uri) {
            // Use the action set by the user, then clear it.
            if (do_log_mvc_action && !Logger.struts2Action.get().toString().equals(" ")) {
                capturedArgumentString = Logger.struts2Action.get().toString();
                Logger.struts2Action.set(" ");
            } // Otherwise, at the top of the call stack or outside the incoming
            // HTTP call, pick up the URI stored by the top-level begin event.
            else {
                int threadStackDepthInt = ((int[]) Logger.threadStackDepth.get())[0];
                int httpIncomingThreadStackDepthInt = ((int[]) httpIncomingThreadStackDepth.get())[0];

                // This check reads both depths before manageHttpThreadStackDepth(1) lowers the
                // incoming depth. The stored URI is sent only when the logger depth is 0 or below,
                // or when no incoming HTTP call is being tracked.
                if (threadStackDepthInt <= 0 || httpIncomingThreadStackDepthInt == 0) {
                    LoggerDTO.getLoggerPassedData().setHttpUril((String) HTTPLoggerWrapper.httpQueryString.get());
                    capturedArgumentString = (String) HTTPLoggerWrapper.httpQueryString.get();
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "threadStackDepthInt is " + threadStackDepthInt + ". Got httpURI for class: " + className + " method: " + methodName + ", http incoming thread stack depth is " + httpIncomingThreadStackDepthInt);
                    }
                }
            }
        }
        // Must run after the depth checks above, so that those checks see the depth this call was
        // entered at.
        this.manageHttpThreadStackDepth(1);
        Logger.sendLogMessage0(messageType, invocationType, capturedArguments, capturedArgumentString, className, methodName, 1, sql, timestamp);

    } // End of end().

    /**
     * Takes the configured HTTP parameter list string and
     * creates a Set of Strings from it to save searching it in method processing.
     *
     * @param     param_list The comma-delimited list of parameter names
     * @return    the set containing the elements of the delimited list
     */
    public static Set createHttpParamList(String param_list) {
        // StringTokenizer skips empty tokens and keeps spaces. For example, "id,,lang" gives {id,
        // lang}, but "id, lang" gives {"id", " lang"}, and " lang" will not match a parameter
        // named lang.
        Set param_names = new HashSet();
        StringTokenizer lexer = 
            new StringTokenizer(param_list, ",");

        while (lexer.hasMoreTokens()) {
            param_names.add(lexer.nextToken());
        }

        return param_names;
    }

    /**
     * Parses an HttpServletRequest query string and when do_http_param_logging
     * returns a String containing a list of name=value items where
     * the names are taken from configured list, separated by '&amp;'.
     *
     * @param     request - A candidate HttpServletRequest
     * @param     do_print - whether verbose console output may be printed
     * @return    the selected query parameters, or null if do_http_param_logging
     * is not configured.
     */
    public static String createHttpQueryString(Object request, boolean do_print) {
        // Returns an empty string when the query exists but nothing matches, and null only when
        // parameter logging is off.
        if (do_http_param_logging) {
            StringBuffer params = new StringBuffer(128);
            try {
                if (do_verbose_param_logging && do_print) {
                    System.out.print("URI_Path \""
                            + HTTPLoggerWrapper.getHttpURI(request) + "\" ");
                }
                // A request with no query, or an object that is not a request, gives " ". With the
                // wildcard configured, that " " is appended as is.
                String qstr = HTTPLoggerWrapper.getHttpQueryString(request);
                if (do_verbose_param_logging && do_print) {
                    System.out.println("HTTP_Query \"" + qstr + "\"");
                }
                if (qstr != null) {
                    // With the wildcard, log the whole query string.
                    if (http_param_list.contains(HTTPLoggerWrapper.WILDCARD)) {
                        params.append(qstr);
                    } // Else parse and log only the selected query params.
                    else {
                        // LinkedHashMap keeps the parameters in query order.
                        LinkedHashMap paramsMap = createQueryParamHashMap(qstr);
                        int matchcount = 0;
                        Iterator paramsItr = paramsMap.entrySet().iterator();
                        while (paramsItr.hasNext()) {
                            Map.Entry curParam = (Map.Entry) paramsItr.next();
                            String paramName = (String) curParam.getKey();
                            String param_val = (String) curParam.getValue();
                            // Output order follows the query, not the configured list. For
                            // example, query "b=2&a=1" with list {a, b} gives "b=2&a=1".
                            if (param_val != null && http_param_list.contains(paramName)) {
                                if (matchcount > 0) {
                                    params.append(HTTPLoggerWrapper.AMPERSAND);
                                }
                                params.append(paramName).append("=").append(param_val);
                                matchcount++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return params.toString();
        }

        return null;
    }

    /**
     * Pairs without "=" or with an empty value are dropped. For example, "a=1&b&c=" gives {a=1}.
     * For a repeated name the last value wins, but the name keeps the position where it first
     * appeared.
     */
    static private LinkedHashMap createQueryParamHashMap(String param_list) {
        LinkedHashMap map = new LinkedHashMap();
        StringTokenizer lexer = 
            new StringTokenizer(param_list, HTTPLoggerWrapper.AMPERSAND);

        while (lexer.hasMoreTokens()) {
            String params = lexer.nextToken();
            int eqidx = params.indexOf('=');
            if (eqidx == -1) {
                continue;
            }
            String param_name = params.substring(0, eqidx);

            // Extract the param value; parameters without a value are skipped.
            int length = params.length();
            String param_val = null;
            // The index now points just past "=". If it equals the length, the value is empty and
            // stays null.
            if (++eqidx < length) {
                param_val = params.substring(eqidx, length);
            }

            if (param_name != null && param_val != null) {
                map.put(param_name, param_val);
            }
        }
        return map;
    }

    /**
     * @param     obj - A candidate HttpServletRequest
     * @return    The HTTP method, e.g. GET,POST, if the object is an HttpServletRequest
     */
    public static String getHttpMethod(Object obj) {
        if (obj == null) {
            return " ";
        } else {
            Method meth = null;
            Class c = obj.getClass();
            Object fromCache = methodCache.get(c);

            // An unsynchronized read first, then a locked re-read on a miss. Writes to the cache
            // are always made under this lock.
            if (fromCache == null) {
                synchronized (methodCache) {
                    fromCache = methodCache.get(c);
                }
            }

            if (fromCache != null) {
                if (fromCache == sentinel) {
                    return " ";
                } else {
                    meth = (Method) fromCache;
                }
            }

            try {
                // Walks up the superclasses because the interface may be declared on an ancestor.
                // Interfaces that a superinterface extends are not searched.
                for (Class up = c; up != null && meth == null; up = up.getSuperclass()) {
                    Class[] ifaces = up.getInterfaces();
                    for (int i = 0; i < ifaces.length; i++) {
                        if (ifaces[i].getName().equals("javax.servlet.http.HttpServletRequest")) {
                            // The Method is taken from the interface rather than the concrete
                            // class, so it works however the container's class declares the
                            // method.
                            meth = ifaces[i].getDeclaredMethod("getMethod", null);
                            synchronized (methodCache) {
                                methodCache.put(c, meth);
                            }
                        }
                    }
                }
                if (meth != null) {
                    Object ret = meth.invoke(obj, null);
                    if (ret != null) {
                        return ret.toString();
                    }
                    return " ";
                }
                // Cached only when the whole hierarchy was searched without a match. Exceptions
                // leave the cache untouched, so the next call searches again.
                synchronized (methodCache) {
                    methodCache.put(c, sentinel);
                }
                return " ";
            } catch (NoSuchMethodException nsme) {
                return " ";
            } catch (IllegalAccessException iae) {
                return " ";
            } catch (InvocationTargetException ite) {
                return " ";
            }
        }
    }

    /**
     * @param     obj - A candidate HttpServletRequest
     * @return    The query string if the object is an HttpServletRequest
     */
    public static String getHttpQueryString(Object obj) {
        if (obj == null) {
            return " ";
        } else {
            Method meth = null;
            Class c = obj.getClass();
            Object fromCache = queryCache.get(c);

            // Same read-then-locked-re-read pattern as methodCache.
            if (fromCache == null) {
                synchronized (queryCache) {
                    fromCache = queryCache.get(c);
                }
            }
            if (fromCache != null) {
                if (fromCache == sentinel) {
                    return " ";
                } else {
                    meth = (Method) fromCache;
                }
            }
            try {
                for (Class up = c; up != null && meth == null; up = up.getSuperclass()) {
                    Class[] ifaces = up.getInterfaces();
                    for (int i = 0; i < ifaces.length; i++) {
                        if (ifaces[i].getName().equals("javax.servlet.http.HttpServletRequest")) {
                            meth = ifaces[i].getDeclaredMethod("getQueryString", null);
                            synchronized (queryCache) {
                                queryCache.put(c, meth);
                            }
                        }
                    }
                }
                if (meth != null) {
                    Object query = meth.invoke(obj, null);
                    if (query != null) {
                        return query.toString();
                    } else {
                        return " ";
                    }
                } else { // Mark the class as "not-a-HttpServletRequest".
                    synchronized (queryCache) {
                        queryCache.put(c, sentinel);
                    }
                    return " ";
                }
            } catch (NoSuchMethodException nsme) {
                return " ";
            } catch (IllegalAccessException iae) {
                return " ";
            } catch (InvocationTargetException ite) {
                return " ";
            }
        }
    }

    /**
     * @param     obj - A candidate HttpServletRequest
     * @param     token - The header or attribute name
     * @return    The header value, else the attribute value, else a blank string
     */
    public static String getHttpHeaderAttrString(Object obj, String token) {

        // Looks up the header first, then the request attribute with the same name. It returns " "
        // if neither is present, or if any reflective step throws.
        if (obj == null) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() received null object");
            }
            return " ";
        } else {
            Method methHeader = null;
            Method methAttribute = null;
            Class c = obj.getClass();
            try {
                Object fromCache = headerCache.get(c);
                // A sentinel in either cache ends the lookup, even if the other cache holds a
                // usable Method.
                if (fromCache != null && fromCache.equals(sentinel)) {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() from header cache = sentinel");
                    }
                    return " ";
                }
                methHeader = (Method) fromCache;

                fromCache = attCache.get(c);
                if (fromCache != null && fromCache.equals(sentinel)) {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() from att cache = sentinel");
                    }
                    return " ";
                }
                methAttribute = (Method) fromCache;

                if (methHeader == null) {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() methHeader == null");
                    }

                    // Retrieve header methods and store in caches.
                    for (Class up = c; up != null && methHeader == null; up = up.getSuperclass()) {
                        Class[] ifaces = up.getInterfaces();
                        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                            trace.log(TraceLevel.VERBOSE, "getHttpHeaderAttrString() upInterfaces number is " + ifaces.length);
                        }
                        for (int i = 0; i < ifaces.length; i++) {

                            if (ifaces[i].getName().equals("javax.servlet.http.HttpServletRequest")) {
                                methHeader = ifaces[i].getDeclaredMethod("getHeader", String.class);
                                // getAttribute is looked up on the concrete class with getMethod,
                                // so it must be public there. getHeader comes from the interface.
                                methAttribute = c.getMethod("getAttribute", String.class);
                                // Unlike the other caches, these puts are not made under a lock.
                                headerCache.put(c, methHeader);
                                attCache.put(c, methAttribute);
                                if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                                    trace.log(TraceLevel.VERBOSE, "getHttpHeaderAttrString() putting methHeader " + methHeader + " and methAttribute " + methAttribute);
                                }
                            }
                        }
                    }
                }

                // Call header method if the header method exists.
                if (methHeader != null) {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() methHeader != null --> " + methHeader);
                    }
                    // A copy of the token is passed, so a null token fails here and falls through
                    // to the blank result.
                    Object[] params = new Object[]{new String(token)};
                    Object value = methHeader.invoke(obj, params);
                    if (value != null) {
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                            trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() after methHeader invocation, returning value " + value);
                        }
                        return value.toString();
                    } else {
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                            trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() after methHeader invocation, value is null");
                        }
                    }
                } else {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() methHeader is still null, caching sentinel in headerCache");
                    }
                    // Reached only when the hierarchy has no HttpServletRequest interface. After
                    // that, every later call for this class returns " " immediately.
                    headerCache.put(c, sentinel);
                }

                // Call Attribute method if the attribute method exists.
                if (methAttribute != null) {
                    Object[] params = new Object[]{new String(token)};
                    Object value = methAttribute.invoke(obj, params);
                    if (value != null) {
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                            trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() after methAttribute invocation, returning value " + value);
                        }
                        return value.toString();
                    } else {
                        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                            trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() after methAttribute invocation, value is null");
                        }
                    }
                } else {
                    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() methAttribute is still null, caching sentinel in attCache");
                    }
                    attCache.put(c, sentinel);
                }
            } catch (Throwable t) {
                trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() caught exception", t);
            }

            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "getHttpHeaderAttrString() finally returning blank string");
            }
            return " ";

        }
    }

    /**
     * @param     obj - A candidate HttpServletRequest
     * @return    The request URI, with the web patterns applied, if the object is an HttpServletRequest
     */
    public static String getHttpURI(Object obj) {
        if (obj == null) {
            return " ";
        } else {
            Method meth = null;
            Class c = obj.getClass();
            Object fromCache = uriCache.get(c);
            if (fromCache == null) {
                synchronized (uriCache) {
                    fromCache = uriCache.get(c);
                }
            }


            // Same sentinel rule as getHttpMethod: a class with no request interface is answered
            // with " " without any search.
            if (fromCache != null) {
                if (fromCache == sentinel) {
                    return " ";
                } else {
                    meth = (Method) fromCache;
                }
            }
            try {
                for (Class up = c; up != null && meth == null; up = up.getSuperclass()) {
                    Class[] ifaces = up.getInterfaces();
                    for (int i = 0; i < ifaces.length; i++) {
                        if (ifaces[i].getName().equals("javax.servlet.http.HttpServletRequest")) {
                            meth = ifaces[i].getDeclaredMethod("getRequestURI", null);
                            synchronized (uriCache) {
                                uriCache.put(c, meth);
                            }
                        }
                    }
                }
                if (meth != null) {
                    String uriString = null;
                    Object uriObject = meth.invoke(obj, null);
                    if (uriObject != null) {
                        uriString = uriObject.toString();
                    }
                    if (uriString != null) {
                        // The result is lowercased and passed through the web patterns, so the
                        // logged URI may differ from the raw request URI.
                        uriString = applyWebPatterns(uriString);
                        return uriString;
                    } else {
                        return " ";
                    }
                } else { // mark the class could not find the method by sentinel.
                    synchronized (uriCache) {
                        uriCache.put(c, sentinel);
                    }
                    return " ";
                }

            } catch (NoSuchMethodException nsme) {
                return " ";
            } catch (IllegalAccessException iae) {
                return " ";
            } catch (InvocationTargetException ite) {
                return " ";
            }

        }
    }

    private static String applyWebPatterns(String uri) {
        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, "applyWebPatterns input uri: "+ uri);
        }
        // Covers a failed earlier load. A list that is still null after this means no patterns are
        // applied.
        if (patternList == null) {
            refreshPatternsList();
        }
        // Lowercased before matching, so patterns must be written in lowercase to match.
        uri = uri.toLowerCase();

        if (patternList != null) {
            // Apply the first registered pattern that matches the current uri
            for (int i = 0; i < patternList.size(); i++) {
                AbstractPatternsMethod patternsMethod = (AbstractPatternsMethod) patternList.get(i);
                String patternResult = patternsMethod.applyPatternsMethod(uri);
                if (patternResult != null) {
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "applyWebPatterns: applied pattern: " + patternsMethod.getPattern()+ " patternResult="+ patternResult);
                    }
                    uri = patternResult;
                    break;
                }
            }
        }

        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, "applyWebPatterns output uri: "+ uri);
        }
        return uri;
    }

    /**
     * Called only at the top of the incoming HTTP call. The attribute name is tried before the
     * header name, and each lookup checks the header and the attribute for that name.
     */
    private static void extractHTTPIncomingColor(Object capturedArguments, String className, String methodName) {
        // Try the color attribute first, then the color header.
        String httpHeaderString = HTTPLoggerWrapper.getHttpHeaderAttrString(capturedArguments, Logger.SMARTLINK_COLOR_ATTR);
        // " " is the not-found result of getHttpHeaderAttrString, never a real value.
        if (!httpHeaderString.equals(" ")) {
            Logger.setIncomingColor(httpHeaderString);
            trace.log(TraceLevel.DEBUG, "Received SmartLink color from HTTP req: " + httpHeaderString);
        } else {
            httpHeaderString = HTTPLoggerWrapper.getHttpHeaderAttrString(capturedArguments, Logger.SMARTLINK_COLOR_HEADER);
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                trace.log(TraceLevel.VERBOSE, "HTTP Header String: " + httpHeaderString);
            }

            if (!httpHeaderString.equals(" ")) {
                Logger.setIncomingColor(httpHeaderString);
                trace.log(TraceLevel.DEBUG, "Received SmartLink color from HTTP req: " + httpHeaderString);
            } else {
                trace.log(TraceLevel.DEBUG, "Logger did not receive SmartLink color from HTTP req");
            }
        }
    }

    /**
     * Holds the URI captured by the top-level begin event. It stays set after the request finishes
     * until the next top-level begin event overwrites it.
     */
    public static ThreadLocal httpQueryString = new ThreadLocal() {
        protected synchronized Object initialValue() {
            return null;
        }
    };
    // Per-thread stack depth of the incoming HTTP servlet call, raised on each
    // begin event and lowered on each end event.
    public static ThreadLocal httpIncomingThreadStackDepth = new ThreadLocal() {
        // A one-element array lets the depth change in place without calling set() again.
        protected synchronized Object initialValue() {
            return new int[1];
        }
    };

    /**
     * An argument of 0 means begin and anything else means end. The depth is kept within
     * 0..MAX_HTTP_THREAD_STACK_DEPTH, so extra end events cannot make it negative. Past 100 begin
     * events it stays at 100, and the following end events lower it from 100, not from the true
     * depth.
     */
    private static void manageHttpThreadStackDepth(int logEvent) {
        int[] depth = ((int[]) httpIncomingThreadStackDepth.get());

        if (logEvent == 0) {
            depth[0]++;
        } else {
            depth[0]--;
        }

        if (depth[0] < 0) {
            depth[0] = 0;
        }

        if (depth[0] > MAX_HTTP_THREAD_STACK_DEPTH) {
            depth[0] = MAX_HTTP_THREAD_STACK_DEPTH;
        }
    }
}
