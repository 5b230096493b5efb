package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;

/**
 * This class is the base of all data objects that are serializable
 *
 */
public class InfoObject implements Serializable {

    private static final String UNKNOWN_STACK_TRACE = "Unknown";
	private static final long serialVersionUID = 1L;
	private static final Trace trace = Trace.getInstance(InfoObject.infoObjectClass == null ? (InfoObject.infoObjectClass = loadClass("com.sydalia.javaperf.lib.aggregator.InfoObject")) : InfoObject.infoObjectClass);
   private StackTraceElement[] stackTrace;

    /**
     * The number of stack trace elements to keep for Throwable instances.
     */
    private static int stackTraceElemLow = 3;
    private static int stackTraceElemHigh = 10;
    static Class infoObjectClass;

    // initialize 
    static {
        try {
            // The format is "high:low", defaulting to "10:3", which keeps the first 10 and the
            // last 3 frames. A value without ':' leaves both defaults in place.
            String exceptionsStackLimits = System.getProperty("indepth.j2ee.exceptionsStackLimits", "10:3");
            int index = exceptionsStackLimits.indexOf(":");
            if (index != -1) {
            	// A non-numeric part throws here and is only logged. If the high part parsed but
            	// the low part did not, the new high is kept alongside the default low.
            	stackTraceElemHigh = (new Integer(exceptionsStackLimits.substring(0, index))).intValue();
                stackTraceElemLow = (new Integer(exceptionsStackLimits.substring(index + 1))).intValue();
            }
            trace.log(TraceLevel.DEBUG, 
            			(new StringBuffer()).append("Got -Dindepth.j2ee.exceptionsStackLimits: ")
            								.append(exceptionsStackLimits)
            								.append("stackTraceElemHigh:")
            								.append(stackTraceElemHigh)
            								.append("stackTraceElemHigh:")
            								.append(stackTraceElemLow).toString());
        }
        catch (Exception ex) {
        	trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("Got exception:").append(ex).toString(), ex);
        }
    }

    /**
     * Takes the stack trace of the given infoObject as this object's stack trace.
     *
     * @param other Source object
     */
    public void initialize(InfoObject other) {
        // Shares the other object's array rather than copying it.
        this.stackTrace = other.getStackTrace();
    }

    /**
     * Initializes the InfoObject with a throwable.
     *
     * @param throwableObj Source throwable
     */
    public void initialize(Throwable throwableObj) {
        try {
            // A null throwable is caught below and only logged, leaving stackTrace unchanged.
            stackTrace = getStackTrace(throwableObj);
        }
        catch (Exception ex) {
        	trace.log(TraceLevel.ERROR, "Got exception while calculating stack trace: " + ex, ex);
        }
    }

    public void initialize(StackTraceElement[] stack) {
        try {
            stackTrace = getStackTrace(stack);
        }
        catch (Exception ex) {
        	trace.log(TraceLevel.ERROR, "Got exception while calculating stack trace: " + ex, ex);
        }
    }

    public void setStackTrace(StackTraceElement[] stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * limiting  (artificially) size of throwable stack traces
     * @param throwableObj treshold set by indepth.j2ee.exceptionsStackLimits={stackTraceElemHigh}:{stackTraceElemLow}
     * if available in system property
     * @return stackTrace array
     * stackTrace                      will contain stackTraceElemHigh first and last stackTraceElemLow elements
     */
    public static StackTraceElement[] getStackTrace(Throwable throwableObj) {
    	StackTraceElement[] stack = throwableObj.getStackTrace();
    	return getStackTrace(stack);
    }

    /**
     * limiting  (artificially) size of throwable stack traces
     * @param stack treshold set by indepth.j2ee.exceptionsStackLimits={stackTraceElemHigh}:{stackTraceElemLow}
     * if available in system property
     * @return stackTrace array
     * stackTrace                      will contain stackTraceElemHigh first and last stackTraceElemLow elements
     */
    public static StackTraceElement[] getStackTrace(StackTraceElement[] stack) {
    	StackTraceElement[] tmpStackTrace;
    	int j;
    	
        // Traces up to high+low+1 frames are returned as-is (the same array, not a copy). Longer
        // ones are cut to exactly high+low+1 slots. For example, with 10:3 a 20-frame trace
        // becomes 14 slots: frames 0 to 9, one null gap, then frames 17 to 19.
        if (stack.length > stackTraceElemHigh + stackTraceElemLow + 1) {
            tmpStackTrace = new StackTraceElement[stackTraceElemHigh + stackTraceElemLow + 1];
            j = 0;
            for (int i = 0; i < stack.length; i++) {
                if (i < stackTraceElemHigh) { // adding high ammount of elements
                    tmpStackTrace[j] = stack[i];
                    j++;
                }
                else if (i == stackTraceElemHigh && i != stack.length) { // adding null to indicate missing elements
                    // At this point i equals j, so indexing by i still writes the next free slot.
                    // The null marks the dropped middle frames.
                    tmpStackTrace[i] = null;
                    j++;
                }
                else if (i >= stack.length - stackTraceElemLow) { // adding a low ammount of elements
                    tmpStackTrace[j] = stack[i];
                    j++;
                }
            }
            return tmpStackTrace;
        }
        else {
        	return stack;
        }
    }

    /**
     * convert stack trace array into a string, one element per line
     * @param stackTrace array
     * @return stack trace as a String
     */
    public static String getStackTraceString(StackTraceElement[] stackTrace) {
        // A null array gives "Unknown". Null elements, such as the gap left by getStackTrace,
        // print as "...".
        if (stackTrace == null) {
            return UNKNOWN_STACK_TRACE;
        }
        StringBuffer bf = new StringBuffer();
        for (int i = 0; i < stackTrace.length; i++) {
            if (stackTrace[i] != null) {
                bf.append(stackTrace[i]);
            }
            else {
                bf.append("...");
            }
            if (i < stackTrace.length - 1) {
                bf.append('\n');
            }
        }
        return bf.toString();
    }
    /**
     * returns the method name wihtout package
     * @return String shortened method name
     */
    public String getMethodShortName() {
        // Requires a non-null, non-empty stackTrace; otherwise this throws.
        // getMethodTraceElement has the same requirement; getMethod gives null for an empty one.
        return new StringBuffer().append(
            stackTrace[0].getClassName().substring(
                    stackTrace[0].getClassName().lastIndexOf('.') + 1)).append(
            ".").append(stackTrace[0].getMethodName()).toString();

    }

    /**
     * returns the method name w/ it's package
     * @return String
     */
    public String getMethod() {
        if (stackTrace.length == 0) {
            return null;
        }
        return new StringBuffer().append(stackTrace[0].getClassName()).append(".").append(stackTrace[0].getMethodName()).toString();
    }

    public String getStackTraceString() {
        return getStackTraceString(stackTrace);
    }

    /**
     * @return Returns the stackTraceElemLow.
     */
    public static int getStackTraceElemLow() {
        return stackTraceElemLow;
    }
    /**
     * @return Returns the stackTraceElemHigh.
     */
    public static int getStackTraceElemHigh() {
        return stackTraceElemHigh;
    }

    /**
     * @return Returns the stackTrace.
     */
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }

    public StackTraceElement getMethodTraceElement() {
        return stackTrace[0];
    }

    static Class loadClass(String x0)
    {
        try
        {
            try
            {
                return Class.forName(x0);
            }
            catch (ClassNotFoundException x1)
            {
                throw new NoClassDefFoundError().initCause(x1);
            }
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x0)
    throws T
    {
        throw (T)x0;
    }

}
