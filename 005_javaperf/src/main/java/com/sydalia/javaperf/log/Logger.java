/*
 * Logger is the static entry point that instrumented code calls when a monitored operation starts
 * or ends: HTTP requests, EJB client and server calls, JDBC, custom points, locks, and thrown
 * exceptions. Each overload turns its call into a numeric message type and a begin or end flag,
 * and may swap in a runtime class name, before passing everything to sendLogMessage. That method
 * updates a per-thread nesting counter. It then hands the event to the LoggerWrapper registered
 * for the type, or, when there is none, to sendLogMessage0, which packs the event into a
 * LoggerPassedData and writes it through CommandServer. The static initializer builds the shared
 * state in order: the trace, the per-thread values, the lock map, the wrapper table, and the
 * configuration-driven dynamicClassName flag.
 */
package com.sydalia.javaperf.log;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.lib.smartlink.SmartlinkManager;
import com.sydalia.javaperf.log.util.IdentityWeakHashMap;
import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Configuration;
import com.sydalia.javaperf.util.ConfigurationListener;
import com.sydalia.javaperf.util.SystemConfiguration;

import java.io.PrintStream;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * Every member is static and the class keeps no instance state; the protected constructor only
 * allows subclassing.
 */
public class Logger {
    /**
     * Set first in the static initializer, because every later step that can fail reports through
     * it, including configurationChanged.
     */
    private static final Trace trace;
    /**
     * These are the beginEnd codes that the overloads pass as the literals 0, 1 and 2. In
     * sendLogMessage, 0 raises the thread's depth, 1 lowers it, and 2 leaves it as it is.
     */
    public static final int BEGIN_LOG_EVENT = 0;
    public static final String BLANK_STRING = " ";
    public static final int DEFAULT_LOCAL_BUFFER_SIZE = 64;
    public static final int END_LOG_EVENT = 1;
    public static final int REGISTER_EXCEPTION_EVENT = 2;
    /**
     * The message type codes index loggerWrappers and choose branches in sendLogMessage,
     * sendLogMessage0 and traceVerboseLoggerCall. The overloads pass the bare numbers, not these
     * names, so renumbering a type means changing both places.
     */
    public static final int MESSAGE_TYPE_CUSTOM = 6;
    public static final int MESSAGE_TYPE_EJB_CLIENT = 2;
    public static final int MESSAGE_TYPE_EJB_SERVER = 3;
    public static final int MESSAGE_TYPE_GENERIC = 0;
    public static final int MESSAGE_TYPE_HTTP = 1;
    public static final int MESSAGE_TYPE_JDBC = 4;
    public static final int MESSAGE_TYPE_RMI_CLIENT = 5;
    public static final int MESSAGE_TYPE_RMI_SERVER = 9;
    public static final int MESSAGE_TYPE_SQL = 7;
    public static final int MESSAGE_TYPE_EXCEPTION = 8;
    public static final int MESSAGE_TYPE_WS_CLIENT = 10;
    public static final int MESSAGE_TYPE_WS_SERVER = 11;
    public static final int MESSAGE_TYPE_JCO = 12;
    public static final int MESSAGE_TYPE_CUSTOM_EXIT = 13;
    public static final int MESSAGE_TYPE_LOCK = 14;
    /**
     * Works out to 14 + 1 = 15, which is the length of loggerWrappers. Any type code passed to
     * getLoggerWrapper, setLoggerWrapper or sendLogMessage must lie in 0..14, or the array access
     * throws ArrayIndexOutOfBoundsException. Type 8 is the one exception in sendLogMessage,
     * because it never touches the array.
     */
    public static final int MESSAGE_TYPES = MESSAGE_TYPE_LOCK + 1;
    /**
     * These are the default invocation-type labels used by the short overloads; for example,
     * loggerBeginHttpRequest(className, suffix) sends "HTTP". Several labels share the same text,
     * such as both EJB ones and all three web-service ones, so the label alone does not identify
     * the message type.
     */
    public static final String TYPE_CUST = "Custom";
    public static final String TYPE_OTHER = "Other";
    public static final String TYPE_EJBC = "EJB";
    public static final String TYPE_EJBS = "EJB";
    public static final String TYPE_GENR = "Custom";
    public static final String TYPE_HTTP = "HTTP";
    public static final String TYPE_JDBC = "JDBC";
    public static final String TYPE_EXCEPTION = "EXCEPTION";
    public static final String TYPE_WS = "Web Service";
    public static final String TYPE_WS_CLIENT = "Web Service";
    public static final String TYPE_WS_SERVER = "Web Service";
    public static final String TYPE_JCO = "SAP RFC";
    public static final String TYPE_TUXEDO = "Tuxedo";
    public static final String TYPE_LOCK = "Lock";
    public static final String URI = "URI";
    public static final String IVIEW = "iView";
    public static final String ACTION = "Action";
    public static final String PORTLET = "PORTLET";
    public static final String COMMA = ",";
    public static final String LEFT_PAREN = "__";
    public static final String RIGHT_PAREN = "";
    public static final String TYPE_HTTP_CLIENT = "HTTP Client";
    public static final String UNKNOWN_CLASS_NAME = "Unknown_Class";
    public static final int MAX_METHOD_LENGTH = 200;
    /**
     * This may be null; diagnostic() checks it before printing, so a missing stream silently drops
     * diagnostics.
     */
    public static PrintStream diag;
    /**
     * Read once when the class loads; only the exact text "true" turns it on. When it is on, both
     * lock overloads return before doing anything, including the lock-map bookkeeping.
     */
    protected static final boolean do_ignore_locks;
    /**
     * configurationChanged rewrites this on every configuration change. When it is true, the
     * overloads that take object1 report object1's runtime class, and sendLogMessage0 goes further
     * and reports the arguments' runtime class.
     */
    private static boolean dynamicClassName;
    public static boolean isSmartlinkEnabled;
    public static String SMARTLINK_COLOR_ATTR;
    public static String SMARTLINK_COLOR_HEADER;
    public static final int SMARTLINK_LINE_UNDEFINED = 0;
    public static final int SMARTLINK_TOP_LINE = 1;
    public static final int SMARTLINK_INVOC_LINE = 2;
    /**
     * Each thread has its own value, which starts as null and is written only through
     * setIncomingColor.
     */
    private static ThreadLocal incomingColor;
    /**
     * Boxed values 0, 1 and 2, each made with new Integer, so each is its own instance rather than
     * a cached box.
     */
    public static final Integer NODE_CONNECTIVITY_NONE;
    public static final Integer NODE_CONNECTIVITY_ENTRY_POINT;
    public static final Integer NODE_CONNECTIVITY_EXIT_POINT;
    /**
     * Per-thread nesting depth kept in a one-element array, so sendLogMessage can change it in
     * place without calling ThreadLocal.set. For example, begin HTTP, begin JDBC, end JDBC leaves
     * the count at 1 for that thread.
     */
    public static ThreadLocal threadStackDepth;
    public static final int UNKNOWN_CLIENT_SERVER_INDICATION = 0;
    public static final int RMI_SERVER = 4;
    /**
     * Starts at 0 in every thread, which equals UNKNOWN_CLIENT_SERVER_INDICATION.
     */
    public static ThreadLocal smartlinkClientServerIndication;
    /**
     * On first access, each thread gets its own empty Stack for class names, and ejbMethodName
     * below does the same for method names.
     */
    public static ThreadLocal ejbClassName;
    public static ThreadLocal ejbMethodName;
    /**
     * Starts in every thread as a single space, the same text as BLANK_STRING.
     */
    public static ThreadLocal struts2Action;
    /**
     * Maps each lock object seen by loggerBeginCustom(Object, String, String, String) to a sorted
     * set of "class.method" strings that began a lock on it. Reads and inserts synchronize on the
     * map itself, and entries are never removed here.
     */
    private static final Map lockMethodNames;
    /**
     * Indexed by message type. A null slot means sendLogMessage falls back to sendLogMessage0 for
     * that type.
     */
    private static LoggerWrapper[] loggerWrappers;
    /**
     * Holds the Logger Class object, filled by the static initializer the first time the name is
     * resolved through class$, then reused.
     */
    static Class class$com$precise$javaperf$log$Logger;

    /**
     * These accessors, like getOutgoingColor, isInsideExitPoint and the entry-point getters below,
     * only delegate to CommandServer and hold no state in Logger.
     */
    public static String getTransactionColor() {
        return CommandServer.getTransactionColor();
    }

    public static String getOutgoingColor() {
        return CommandServer.getOutgoingColor();
    }

    public static boolean isInsideExitPoint() {
        return CommandServer.isInsideExitPoint();
    }

    public static void setIncomingColor(final String incomingColrString) {
        // The override note is logged only when a color is already stored and the new one is
        // non-null. Passing null clears the value without any message.
        if (Logger.trace.isTraceLevelEnabled(TraceLevel.VERBOSE) && Logger.incomingColor.get() != null && incomingColrString != null) {
            Logger.trace.log(TraceLevel.VERBOSE, "Incoming color already set, overriding");
        }
        // A single space means "no color" and is stored as null. For example, setIncomingColor("
        // ") followed by getIncomingColor() returns null, just as setIncomingColor(null) would.
        if (incomingColrString != null && incomingColrString.equals(" ")) {
            Logger.incomingColor.set(null);
            return;
        }
        Logger.incomingColor.set(incomingColrString);
    }

    public static String getIncomingColor() {
        // Returns the calling thread's value, or null until that thread sets a color.
        return (String) Logger.incomingColor.get();
    }

    public static String getEntryPointType() {
        return CommandServer.getEntryPointType();
    }

    public static String getEntryPointName() {
        return CommandServer.getEntryPointName();
    }

    public static LoggerWrapper getLoggerWrapper(final int messageType) {
        // Returns null for types with no wrapper installed; an index outside 0..14 throws.
        return Logger.loggerWrappers[messageType];
    }

    public static void setLoggerWrapper(final int messageType, final LoggerWrapper wrapper) {
        // A later call for the same type replaces the earlier wrapper. Storing null sends that
        // type back to the sendLogMessage0 path.
        Logger.loggerWrappers[messageType] = wrapper;
    }

    private static void configurationChanged() {
        // Any value other than exactly "dynamic", including a missing property, turns dynamic
        // naming off, because "dynamic".equals(null) is false. If reading fails, the error is
        // logged and the previous flag value stays in place.
        try {
            final SystemConfiguration config = SystemConfiguration.getInstance();
            Logger.dynamicClassName = "dynamic".equals(config.getProperty("indepth.j2ee.log.className.handler"));
        }
        catch (Throwable t) {
            Logger.trace.log(TraceLevel.ERROR, "unexpected", t);
        }
    }

    protected Logger() {
    }

    public static void conditionalBegin(final String className, final String classSuffix) {
        // Conditional markers are reported as custom events (type 6), not generic ones (type 0).
        loggerBeginCustom(className, classSuffix);
    }

    public static void conditionalEnd(final String className, final String classSuffix) {
        loggerEndCustom(className, classSuffix);
    }

    public static void diagnostic(final String msg) {
        // The "Logger (INFO): " prefix is added to every diagnostic line.
        if (Logger.diag != null) {
            Logger.diag.println("Logger (INFO): " + msg);
        }
    }

    public static void loggerBegin(final String className, final String classSuffix) {
        // Generic begin: type 0, label "Custom", no arguments and no SQL data.
        sendLogMessage(0, "Custom", null, className, classSuffix, 0, null);
    }

    public static void loggerBegin(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(0, invotationType, null, className, classSuffix, 0, null);
    }

    public static void loggerBegin(final Object object1, final String className, final String classSuffix) {
        // When dynamic naming is on and object1 is non-null, object1's runtime class replaces
        // className. For example, className "com.a.Base" with an instance of com.a.Impl sends
        // "com.a.Impl". Any failure keeps the given name, and object1 itself is never forwarded.
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, "Custom", null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBegin(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, invotationType, null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBegin(final Object object1, final Object object2, final String className, final String classSuffix) {
        // Here object2 is forwarded as the arguments. In sendLogMessage0, with dynamic naming on,
        // the class name is replaced again, this time by object2's runtime class.
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, "Custom", object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBegin(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, invotationType, object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginCustom(final String className, final String classSuffix) {
        // Custom events use type 6, the only type whose arguments sendLogMessage0 turns into text
        // with toString before writing.
        sendLogMessage(6, "Custom", null, className, classSuffix, 0, null);
    }

    public static void loggerBeginCustom(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(6, invotationType, null, className, classSuffix, 0, null);
    }

    public static void loggerBeginCustom(final Object object1, final String invotationType, final String className, final String classSuffix) {
        // Precondition: object1 must be non-null, because its class and identity hash are read
        // without a check. The event goes out as type 14 and ignores the className passed in for
        // naming, using the lock object's own class instead.
        if (Logger.do_ignore_locks) {
            return;
        }
        Set methodNames = null;
        // The shared map is read and filled under its own lock, so two threads meeting a new lock
        // object at once end up with one set. Adding to that set afterwards happens under the
        // set's own lock.
        synchronized (Logger.lockMethodNames) {
            // On the first call for a given lock object this returns null, and the new set is
            // stored under the map's lock before anyone else can look.
            methodNames = (Set) Logger.lockMethodNames.get(object1);
            if (methodNames == null) {
                if (Logger.trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                    Logger.trace.log(TraceLevel.VERBOSE, "Lock: new lock detected on object [" + object1.getClass() + "@" + System.identityHashCode(object1) + "]");
                }
                // A TreeSet keeps the names sorted and without duplicates, so repeated calls from
                // the same method do not grow the set.
                methodNames = new TreeSet();
                Logger.lockMethodNames.put(object1, methodNames);
            }
        }
        // For example, className "com.a.Svc" and classSuffix "run" give "com.a.Svc.run".
        final String callingMethod = className + "." + classSuffix;
        final boolean added;
        final Set methodNamesCopy;
        synchronized (methodNames) {
            // add returns false when the name is already present, so the trace line below appears
            // only the first time a method is seen for a given lock.
            added = methodNames.add(callingMethod);
            // The copy is taken while holding the set's lock, so the set being sent cannot change
            // under a later add from another thread.
            methodNamesCopy = new TreeSet(methodNames);
        }
        if (added && Logger.trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            Logger.trace.log(TraceLevel.VERBOSE, "Lock: adding new calling method [" + callingMethod + "] for lock on object [" + object1.getClass() + "@" + System.identityHashCode(object1) + "]");
        }
        // Sent as type 14, with the copied name set as arguments and a suffix of "@" plus the
        // identity hash; a hash of 4660 gives "@4660". sendLogMessage0 passes the set itself on as
        // the input parameter for this type.
        sendLogMessage(14, invotationType, methodNamesCopy, object1.getClass().getName(), "@" + System.identityHashCode(object1), 0, null);
    }

    public static void loggerBeginCustom(final Object object1, final String className, final String classSuffix) {
        // Same dynamic-name rule as the generic overloads, but sent as custom type 6 with no
        // arguments.
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, "Custom", null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginCustom(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, invotationType, null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginCustom(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, "Custom", object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginCustom(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, invotationType, object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbClient(final String className, final String classSuffix) {
        // EJB client events use type 2. The static initializer installs an EjbClientLoggerWrapper
        // for it, so these calls reach that wrapper's begin unless the slot is replaced.
        sendLogMessage(2, "EJB", null, className, classSuffix, 0, null);
    }

    public static void loggerBeginEjbClient(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(2, invotationType, null, className, classSuffix, 0, null);
    }

    public static void loggerBeginEjbClient(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, "EJB", null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbClient(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, invotationType, null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbClient(final Object object1, final Object object2, final String className, final String classSuffix) {
        // object2 travels as the arguments. Whatever the wrapper for type 2 does with it is up to
        // that wrapper.
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, "EJB", object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbClient(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, invotationType, object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbServer(final String className, final String classSuffix) {
        // The static initializer installs no wrapper for EJB server type 3, so these calls go to
        // sendLogMessage0 while that slot stays null.
        sendLogMessage(3, "EJB", null, className, classSuffix, 0, null);
    }

    public static void loggerBeginEjbServer(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(3, invotationType, null, className, classSuffix, 0, null);
    }

    public static void loggerBeginEjbServer(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, "EJB", null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbServer(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, invotationType, null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbServer(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, "EJB", object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginEjbServer(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, invotationType, object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginHttpRequest(final String className, final String classSuffix) {
        // HTTP events use type 1, which has an HTTPLoggerWrapper installed at class load.
        sendLogMessage(1, "HTTP", null, className, classSuffix, 0, null);
    }

    public static void loggerBeginHttpRequest(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(1, invotationType, null, className, classSuffix, 0, null);
    }

    public static void loggerBeginHttpRequest(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, "HTTP", null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginHttpRequest(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, invotationType, null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginHttpRequest(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, "HTTP", object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginHttpRequest(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, invotationType, object2, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginJdbc(final String className, final String classSuffix) {
        // JDBC events use type 4. No wrapper is installed for it by the static initializer, so
        // they reach sendLogMessage0, which carries any SQLInfos alongside the other fields.
        sendLogMessage(4, "JDBC", null, className, classSuffix, 0, null);
    }

    public static void loggerBeginJdbc(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(4, invotationType, null, className, classSuffix, 0, null);
    }

    public static void loggerBeginJdbc(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(4, "JDBC", null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginJdbc(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(4, invotationType, null, computedClassName, classSuffix, 0, null);
    }

    public static void loggerBeginJdbc(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        // object2 becomes the SQLInfos only if it is one; any other object yields null. The
        // arguments stay null, so no captured text goes with a JDBC begin.
        sendLogMessage(4, "JDBC", null, computedClassName, classSuffix, 0, (object2 instanceof SQLInfos) ? ((SQLInfos) object2) : null);
    }

    public static void loggerBeginJdbc(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(4, invotationType, null, computedClassName, classSuffix, 0, (object2 instanceof SQLInfos) ? ((SQLInfos) object2) : null);
    }

    public static void loggerEnd(final String className, final String classSuffix) {
        // The end overloads mirror the begin ones with beginEnd 1. Each end lowers the thread's
        // depth, so begins and ends must pair up on the same thread to bring it back to its start.
        sendLogMessage(0, "Custom", null, className, classSuffix, 1, null);
    }

    public static void loggerEnd(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(0, invotationType, null, className, classSuffix, 1, null);
    }

    public static void loggerEnd(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, "Custom", null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEnd(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, invotationType, null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEnd(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, "Custom", object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEnd(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(0, invotationType, object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndCustom(final String className, final String classSuffix) {
        sendLogMessage(6, "Custom", null, className, classSuffix, 1, null);
    }

    public static void loggerEndCustom(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(6, invotationType, null, className, classSuffix, 1, null);
    }

    public static void loggerEndCustom(final Object object1, final String invotationType, final String className, final String classSuffix) {
        // Ends a lock section as custom type 6, with the lock object's class and the same "@"
        // identity-hash suffix the begin used. object1 must be non-null, and the recorded method
        // names in lockMethodNames are left as they are.
        if (Logger.do_ignore_locks) {
            return;
        }
        sendLogMessage(6, invotationType, null, object1.getClass().getName(), "@" + System.identityHashCode(object1), 1, null);
    }

    public static void loggerEndCustom(final Object object1, final String className, final String classSuffix) {
        // Same dynamic-name rule as the other custom ends.
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, "Custom", null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndCustom(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, invotationType, null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndCustom(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, "Custom", object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndCustom(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(6, invotationType, object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbClient(final String className, final String classSuffix) {
        // EJB client ends go to the installed EjbClientLoggerWrapper's end method.
        sendLogMessage(2, "EJB", null, className, classSuffix, 1, null);
    }

    public static void loggerEndEjbClient(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(2, invotationType, null, className, classSuffix, 1, null);
    }

    public static void loggerEndEjbClient(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, "EJB", null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbClient(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, invotationType, null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbClient(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, "EJB", object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbClient(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(2, invotationType, object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbServer(final String className, final String classSuffix) {
        // EJB server ends take the sendLogMessage0 path while no type 3 wrapper is installed.
        sendLogMessage(3, "EJB", null, className, classSuffix, 1, null);
    }

    public static void loggerEndEjbServer(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(3, invotationType, null, className, classSuffix, 1, null);
    }

    public static void loggerEndEjbServer(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, "EJB", null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbServer(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, invotationType, null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbServer(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, "EJB", object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndEjbServer(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(3, invotationType, object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndHttpRequest(final String className, final String classSuffix) {
        // HTTP ends reach HTTPLoggerWrapper's end method.
        sendLogMessage(1, "HTTP", null, className, classSuffix, 1, null);
    }

    public static void loggerEndHttpRequest(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(1, invotationType, null, className, classSuffix, 1, null);
    }

    public static void loggerEndHttpRequest(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, "HTTP", null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndHttpRequest(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, invotationType, null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndHttpRequest(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, "HTTP", object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndHttpRequest(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(1, invotationType, object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndJdbc(final String className, final String classSuffix) {
        // JDBC ends carry no SQLInfos.
        sendLogMessage(4, "JDBC", null, className, classSuffix, 1, null);
    }

    public static void loggerEndJdbc(final String invotationType, final String className, final String classSuffix) {
        sendLogMessage(4, invotationType, null, className, classSuffix, 1, null);
    }

    public static void loggerEndJdbc(final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(4, "JDBC", null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndJdbc(final String invotationType, final Object object1, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(4, invotationType, null, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndJdbc(final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        // object2 is passed on as the arguments value, with a null SQLInfos.
        sendLogMessage(4, "JDBC", object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerEndJdbc(final String invotationType, final Object object1, final Object object2, final String className, final String classSuffix) {
        String computedClassName = className;
        if (Logger.dynamicClassName && object1 != null) {
            try {
                computedClassName = object1.getClass().getName();
            }
            catch (Throwable t) {}
        }
        sendLogMessage(4, invotationType, object2, computedClassName, classSuffix, 1, null);
    }

    public static void loggerRegisterException(final Throwable th, final String className, final String classSuffix) {
        // Exceptions use type 8 with beginEnd 2, which leaves the depth unchanged. The throwable
        // rides as the arguments and becomes the input parameter in sendLogMessage0.
        sendLogMessage(8, "EXCEPTION", th, className, classSuffix, 2, null);
    }

    public static void sendLogMessage(final int messageType, final String invotationType, final Object arguments, final String className, final String classSuffix, final int beginEnd, final SQLInfos sqlInfos) {
        // A timestamp of 0L is passed on; what a wrapper or CommandServer does with 0 is their own
        // concern.
        sendLogMessage(messageType, invotationType, arguments, className, classSuffix, beginEnd, sqlInfos, 0L);
    }

    public static void sendLogMessage(final int messageType, final String invotationType, final Object arguments, final String className, final String classSuffix, final int beginEnd, final SQLInfos sqlInfos, final long timeStamp) {
        // The depth changes before routing, so it moves even if delivery later fails or logging is
        // disabled.
        if (beginEnd == 0) {
            ++((int[]) Logger.threadStackDepth.get())[0];
        }
        else if (beginEnd == 1) {
            --((int[]) Logger.threadStackDepth.get())[0];
        }
        // Exceptions skip the wrapper table entirely and go straight to sendLogMessage0.
        if (messageType == 8) {
            sendLogMessage0(messageType, invotationType, arguments, null, className, classSuffix, beginEnd, sqlInfos, timeStamp);
        }
        else {
            final LoggerWrapper loggerWrapper = Logger.loggerWrappers[messageType];
            // With no wrapper registered for this type, the event is written directly.
            if (loggerWrapper == null) {
                sendLogMessage0(messageType, invotationType, arguments, null, className, classSuffix, beginEnd, sqlInfos, timeStamp);
            }
            else if (beginEnd == 0) {
                loggerWrapper.begin(messageType, timeStamp, invotationType, className, classSuffix, arguments, sqlInfos);
            }
            else {
                loggerWrapper.end(messageType, timeStamp, invotationType, className, classSuffix, arguments, sqlInfos);
            }
        }
    }

    static void sendLogMessage0(final int messageType, final String invotationType, final Object arguments, String capturedArgString, String className, final String classSuffix, final int beginEnd, final SQLInfos sqlInfos, final long timeStamp) {
        // className is a local copy here. When dynamic naming is on and arguments are present, the
        // arguments' runtime class wins over whatever the caller computed. For example, a custom
        // event whose object2 is a String reports "java.lang.String".
        if (Logger.dynamicClassName && arguments != null) {
            try {
                className = arguments.getClass().getName();
            }
            catch (Throwable t) {
                if (Logger.trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    Logger.trace.log(TraceLevel.DEBUG, new StringBuffer().append("sendLogMessage0(): failed to get capturedArguments class for className = ").append(className).append("; methodName = ").append(classSuffix).append(" capturedArguments=").append(arguments.toString()).append(" messageType = ").append(messageType).append(" invocationType = ").append(invotationType).toString());
                }
            }
        }
        // This stays "" unless verbose tracing is on.
        String format = "";
        // Nothing is built or written while CommandServer.loggerEnabled is false, though the
        // class-name step above has already run.
        if (CommandServer.loggerEnabled) {
            Object inParam = null;
            try {
                format = traceVerboseLoggerCall(messageType, invotationType, arguments, className, classSuffix, beginEnd, format);
                // Only custom events turn their arguments into text. Other types keep the
                // capturedArgString they were given, which is null on every call from
                // sendLogMessage.
                if (messageType == 6 && arguments != null) {
                    capturedArgString = arguments.toString();
                }
                // The input parameter is the throwable for type 8, the method-name set for type
                // 14, and the captured text for everything else. For example, a type 1 event
                // arriving through sendLogMessage has a null input parameter.
                inParam = ((messageType == 8) ? arguments : capturedArgString);
                if (messageType == 14) {
                    inParam = arguments;
                }
                final LoggerPassedData passedData = LoggerDTO.getLoggerPassedData();
                // The ninth value is always null from this call.
                passedData.assign(messageType, invotationType, inParam, capturedArgString, className, classSuffix, beginEnd, sqlInfos, null, timeStamp);
                // A negative write result turns logging off through CommandServer, and later calls
                // then stop at the loggerEnabled check above.
                if (CommandServer.PreciseSocketWriteBinary(passedData) < 0) {
                    CommandServer.setLoggerEnabled(false);
                }
            }
            catch (Throwable thr) {
                if (Logger.trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                    Logger.trace.log(TraceLevel.DEBUG, "Caught exception", thr);
                }
                thr.printStackTrace();
                // An HTTP event that failed while carrying arguments is sent once more through
                // sendLogMessage with the arguments dropped. Because those arguments are now null,
                // this branch cannot fire again for the resent event.
                if (messageType == 1 && arguments != null) {
                    sendLogMessage(messageType, invotationType, null, className, classSuffix, beginEnd, sqlInfos);
                }
            }
            finally {
                // Paired with getLoggerPassedData above, this runs after both success and failure.
                LoggerDTO.clearPassedData();
            }
        }
    }

    private static String traceVerboseLoggerCall(final int messageType, final String invotationType, final Object arguments, final String className, final String classSuffix, final int beginEnd, String format) {
        // With verbose tracing off, the incoming format is returned unchanged, which is "" from
        // the one caller.
        if (Logger.trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            // Each known type gets a padded label. Only beginEnd 0 selects the begin text; any
            // other value, including 2 for exceptions, gets the end text.
            if (messageType == 1) {
                format = ((beginEnd == 0) ? "loggerBeginHttpReq     " : "loggerEndHttpReq       ");
            }
            else if (messageType == 5) {
                format = ((beginEnd == 0) ? "loggerBeginRmiClient   " : "loggerEndRmiClient     ");
            }
            else if (messageType == 9) {
                format = ((beginEnd == 0) ? "loggerBeginRmiServer   " : "loggerEndRmiServer     ");
            }
            else if (messageType == 2) {
                format = ((beginEnd == 0) ? "loggerBeginEjbClient   " : "loggerEndEjbClient     ");
            }
            else if (messageType == 3) {
                format = ((beginEnd == 0) ? "loggerBeginEjbServer   " : "loggerEndEjbServer     ");
            }
            else if (messageType == 10) {
                format = ((beginEnd == 0) ? "loggerBeginWSClient    " : "loggerEndWSClient      ");
            }
            else if (messageType == 11) {
                format = ((beginEnd == 0) ? "loggerBeginWSServer    " : "loggerEndWSServer      ");
            }
            else if (messageType == 12) {
                format = ((beginEnd == 0) ? "loggerBegin-JCO        " : "loggerEnd-JCO          ");
            }
            else if (messageType == 13) {
                format = ((beginEnd == 0) ? "loggerBegin-CustomExit " : "loggerEnd-CustomExit   ");
            }
            else if (messageType == 4) {
                format = ((beginEnd == 0) ? "loggerBegin-JDBC       " : "loggerEnd-JDBC         ");
            }
            else {
                // Types 0, 6, 7, 8 and 14 land here; for example, a type 14 begin gives
                // "loggerBegin-14          ".
                format = ((beginEnd == 0) ? ("loggerBegin-" + messageType + "          ") : ("loggerEnd-" + messageType + "            "));
            }
            if (!format.equals("")) {
                // The prefix shows whether coloring was active at the time. For example, a JDBC
                // begin with coloring off logs "!Smartlink-loggerBegin-JDBC       ".
                if (SmartlinkManager.isColoringEnabled()) {
                    format = "Smartlink-" + format;
                }
                else {
                    format = "!Smartlink-" + format;
                }
                if (arguments != null) {
                    // toString is called on the arguments only when they are non-null, and only
                    // while verbose tracing is enabled.
                    Logger.trace.log(TraceLevel.VERBOSE, new StringBuffer().append(format).append(" className = ").append(className).append("; methodName = ").append(classSuffix).append("; capturedArguments=").append(arguments.toString()).append("; invocationType = ").append(invotationType).toString());
                }
                else {
                    Logger.trace.log(TraceLevel.VERBOSE, new StringBuffer().append(format).append(" className = ").append(className).append("; methodName = ").append(classSuffix).append("; invocationType = ").append(invotationType).toString());
                }
            }
        }
        return format;
    }

    // Resolves a class by name; any failure is rethrown unchecked.
    static Class class$(final String className) {
        try {
            try {
                return Class.forName(className);
            }
            catch (ClassNotFoundException notFound) {
                // A missing class is reported as NoClassDefFoundError with the original exception
                // attached as its cause.
                throw new NoClassDefFoundError().initCause(notFound);
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Throws any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as it is.
        // The declared return type lets callers write "throw rethrow(t)".
        throw (T) t;
    }

    static {
        // The Logger class is resolved by name once and cached in the field, and the next line
        // reuses that cached value.
        trace = Trace.getInstance((Logger.class$com$precise$javaperf$log$Logger == null) ? (Logger.class$com$precise$javaperf$log$Logger = class$("com.sydalia.javaperf.log.Logger")) : Logger.class$com$precise$javaperf$log$Logger);
        Logger.diag = Trace.getPrintStream((Logger.class$com$precise$javaperf$log$Logger == null) ? (Logger.class$com$precise$javaperf$log$Logger = class$("com.sydalia.javaperf.log.Logger")) : Logger.class$com$precise$javaperf$log$Logger, TraceLevel.DIAGNOSTIC);
        // The bootstrap setting is read only here, so changing it later has no effect on
        // do_ignore_locks.
        do_ignore_locks = "true".equals(BootstrapProperties.getInstance().getProperty("indepth.j2ee.ignore.locks"));
        // Smartlink starts disabled, and the attribute and header names are fixed at these
        // strings.
        Logger.isSmartlinkEnabled = false;
        Logger.SMARTLINK_COLOR_ATTR = "I4WebColoring";
        Logger.SMARTLINK_COLOR_HEADER = "i3_header";
        // Each ThreadLocal here overrides initialValue, so every thread gets its own starting
        // value on first get without any explicit set.
        Logger.incomingColor = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return null;
            }
        };
        NODE_CONNECTIVITY_NONE = new Integer(0);
        NODE_CONNECTIVITY_ENTRY_POINT = new Integer(1);
        NODE_CONNECTIVITY_EXIT_POINT = new Integer(2);
        // The new int[1] starts at zero, so each thread begins with a depth of 0.
        Logger.threadStackDepth = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new int[1];
            }
        };
        smartlinkClientServerIndication = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new Integer(0);
            }
        };
        Logger.ejbClassName = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new Stack();
            }
        };
        Logger.ejbMethodName = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new Stack();
            }
        };
        Logger.struts2Action = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return " ";
            }
        };
        // This must exist before any lock overload runs, since those synchronize on it.
        lockMethodNames = new IdentityWeakHashMap();
        // The array must be allocated before the setLoggerWrapper calls below. Only types 1, 13,
        // 12 and 2 get wrappers here; every other slot stays null and takes the sendLogMessage0
        // path.
        Logger.loggerWrappers = new LoggerWrapper[Logger.MESSAGE_TYPES];
        setLoggerWrapper(Logger.MESSAGE_TYPE_HTTP, new HTTPLoggerWrapper());
        setLoggerWrapper(Logger.MESSAGE_TYPE_CUSTOM_EXIT, new CustomExitLoggerWrapper());
        setLoggerWrapper(Logger.MESSAGE_TYPE_JCO, new JCOLoggerWrapper());
        setLoggerWrapper(Logger.MESSAGE_TYPE_EJB_CLIENT, new EjbClientLoggerWrapper());
        try {
            // The listener is registered first, and the direct call then loads the current value.
            // If either step throws, the error is logged and dynamicClassName keeps its default of
            // false.
            SystemConfiguration.getInstance().addConfigurationListener(new ConfigurationListener() {
                @Override
                public void configurationChanged(final Configuration config) {
                    Logger.configurationChanged();
                }
            });
            configurationChanged();
        }
        catch (Throwable t) {
            Logger.trace.log(TraceLevel.ERROR, "unexpected", t);
        }
    }
}
