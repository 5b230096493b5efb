package com.sydalia.javaperf.trace;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * All output goes to System.err, filtered by the level read from the bootstrap properties on every
 * call.
 */
public final class TraceTrace {

    /**
     * Log the ignored Throwable at the <code>DEBUG</code> level with the message 'ignored'.  This method should be used
     * to log cases where a Throwable was ignored.
     * @param requestor the object that requested that the Throwable be ignored.
     * @param ignored the ignored Throwable.
     */
    public static void ignored(Object requestor, Throwable ignored) {
        // Ignored throwables are logged at DEBUG, so they appear only when the configured level
        // allows DEBUG.
        log(TraceLevel.DEBUG, requestor, "ignored", ignored, null);
    }

    /**
     * Log the ignored Throwable at the <code>DEBUG</code> level with the message 'ignored'.  This method should be used
     * to log cases where a Throwable was ignored.
     * @param requestor the object that requested that the Throwable be ignored.
     * @param ignored the ignored Throwable.
     * @param parameters Additional parameters appended to the message.
     */
    public static void ignored(Object requestor, Throwable ignored, Object[] parameters) {
        log(TraceLevel.DEBUG, requestor, "ignored", ignored, parameters);
    }

    /**
     * Log the unexpected Throwable.  This method should be used in those cases in which an unexpected exception
     * was caught.
     * @param requestor the object that requested that the Throwable be logged.
     * @param unexpected the unexpected Throwable.
     */
    public static void unexpected(Object requestor, Throwable unexpected) {
        // Unexpected throwables use ERROR so they are shown under most configured levels.
        log(TraceLevel.ERROR, requestor, "unexpected", unexpected, null);
    }

    /**
     * Log a message without a trace level.
     * @param msg the message to log.
     */
    public static void log(String msg) {
        // A null level means these messages are printed with the TRACE label and skip the level
        // check.
        log(null, null, msg, null, (Object[])null);
    }

    /**
     * Log a message without a trace level.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     */
    public static void log(Object requestor, String msg) {
        log(null, requestor, msg, null, (Object[])null);
    }

    /**
     * Log a message without a trace level.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     */
    public static void log(Class requestor, String msg) {
        log(null, requestor, msg, null, (Object[])null);
    }

    /**
     * Log a message without a trace level.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     */
    public static void log(String msg, Throwable cause) {
        log(null, null, msg, cause, (Object[])null);
    }

    /**
     * Log a message without a trace level.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     */
    public static void log(Object requestor, String msg, Throwable cause) {
        log(null, requestor, msg, cause, (Object[])null);
    }

    /**
     * Log a message without a trace level.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     */
    public static void log(Class requestor, String msg, Throwable cause) {
        log(null, requestor, msg, cause, (Object[])null);
    }

    /**
     * Log a message without a trace level.
     * @param msg the message to log.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(String msg, Object parameter) {
        log(null, null, msg, null, new Object[]{parameter});
    }

    /**
     * Log a message without a trace level.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(Object requestor, String msg, Object parameter) {
        log(null, requestor, msg, null, new Object[]{parameter});
    }

    /**
     * Log a message without a trace level.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(Class requestor, String msg, Object parameter) {
        log(null, requestor, msg, null, new Object[]{parameter});
    }

    /**
     * Log a message without a trace level.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(String msg, Throwable cause, Object parameter) {
        log(null, null, msg, cause, new Object[]{parameter});
    }

    /**
     * Log a message without a trace level.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(Object requestor, String msg, Throwable cause, Object parameter) {
        log(null, requestor, msg, cause, new Object[]{parameter});
    }

    /**
     * Log a message without a trace level.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(Class requestor, String msg, Throwable cause, Object parameter) {
        log(null, requestor, msg, cause, new Object[]{parameter});
    }

    /**
     * Log a message without a trace level.
     * @param msg the message to log.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(String msg, Object[] parameters) {
        log(null, null, msg, null, parameters);
    }

    /**
     * Log a message without a trace level.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(Object requestor, String msg, Object[] parameters) {
        log(null, requestor, msg, null, parameters);
    }

    /**
     * Log a message without a trace level.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(Class requestor, String msg, Object[] parameters) {
        log(null, requestor, msg, null, parameters);
    }

    /**
     * Log a message without a trace level.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(String msg, Throwable cause, Object[] parameters) {
        log(null, null, msg, cause, parameters);
    }

    /**
     * Log a message without a trace level.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(Object requestor, String msg, Throwable cause, Object[] parameters) {
        log(null, requestor, msg, cause, parameters);
    }

    /**
     * Log a message without a trace level.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(Class requestor, String msg, Throwable cause, Object[] parameters) {
        log(null, requestor, msg, cause, parameters);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param msg the message to log.
     */
    public static void log(TraceLevel level, String msg) {
        log(level, null, msg, null, (Object[])null);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     */
    public static void log(TraceLevel level, Object requestor, String msg) {
        log(level, requestor, msg, null, (Object[])null);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     */
    public static void log(TraceLevel level, Class requestor, String msg) {
        log(level, requestor, msg, null, (Object[])null);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     */
    public static void log(TraceLevel level, String msg, Throwable cause) {
        log(level, null, msg, cause, (Object[])null);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     */
    public static void log(TraceLevel level, Object requestor, String msg, Throwable cause) {
        log(level, requestor, msg, cause, (Object[])null);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     */
    public static void log(TraceLevel level, Class requestor, String msg, Throwable cause) {
        log(level, requestor, msg, cause, (Object[])null);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param msg the message to log.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(TraceLevel level, String msg, Object parameter) {
        log(level, null, msg, null, new Object[]{parameter});
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(TraceLevel level, Object requestor, String msg, Object parameter) {
        log(level, requestor, msg, null, new Object[]{parameter});
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(TraceLevel level, Class requestor, String msg, Object parameter) {
        log(level, requestor, msg, null, new Object[]{parameter});
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(TraceLevel level, String msg, Throwable cause, Object parameter) {
        log(level, null, msg, cause, new Object[]{parameter});
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(TraceLevel level, Object requestor, String msg, Throwable cause, Object parameter) {
        log(level, requestor, msg, cause, new Object[]{parameter});
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameter Additional parameter appended to the message.
     */
    public static void log(TraceLevel level, Class requestor, String msg, Throwable cause, Object parameter) {
        log(level, requestor, msg, cause, new Object[]{parameter});
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param msg the message to log.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(TraceLevel level, String msg, Object[] parameters) {
        log(level, null, msg, null, parameters);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(TraceLevel level, Object requestor, String msg, Object[] parameters) {
        log(level, requestor, msg, null, parameters);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(TraceLevel level, Class requestor, String msg, Object[] parameters) {
        log(level, requestor, msg, null, parameters);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(TraceLevel level, String msg, Throwable cause, Object[] parameters) {
        // Only an explicit level is filtered here; a null level is always printed.
        final TraceLevel bootstrapTraceLevel = getBootstrapTraceLevel();

        // A higher severity number means a more detailed level; messages above the configured
        // level are dropped.
        if (level != null && level.severity > bootstrapTraceLevel.severity) {
            return;
        }
        log0(level, null, msg, cause, parameters);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor an object to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(TraceLevel level, Object requestor, String msg, Throwable cause, Object[] parameters) {
        final TraceLevel bootstrapTraceLevel = getBootstrapTraceLevel();

        if (level != null && level.severity > bootstrapTraceLevel.severity) {
            return;
        }
        String subsystem = null;
        if (requestor != null) {
            // For an Object requestor the subsystem is the name of its runtime class, not of the
            // object itself.
            subsystem = requestor.getClass().getName();
            // Only the simple class name is kept; lastIndexOf returns -1 for a name without a
            // package, so the whole name is used.
            subsystem = subsystem.substring(subsystem.lastIndexOf(".")+1);
        }
        log0(level, subsystem, msg, cause, parameters);
    }

    /**
     * Log a message at the specified level.
     * @param level the level to log the message.
     * @param requestor a class to add as additional trace information.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message.
     * @param parameters Additional parameters appended to the message.
     */
    public static void log(TraceLevel level, Class requestor, String msg, Throwable cause, Object[] parameters) {
        final TraceLevel bootstrapTraceLevel = getBootstrapTraceLevel();

        if (level != null && level.severity > bootstrapTraceLevel.severity) {
            return;
        }
        // Unlike the other overloads, a null level from a Class requestor is filtered as if it
        // were SYSTEM.
        if (level == null && TraceLevel.SYSTEM.severity > bootstrapTraceLevel.severity) {
            return;
        }
        String subsystem = null;
        if (requestor != null) {
            subsystem = requestor.getName();
            subsystem = subsystem.substring(subsystem.lastIndexOf(".")+1);
        }
        log0(level, subsystem, msg, cause, parameters);
    }

    /**
     * Log the given message and throwable with the specified level.
     * @param level the level to log the message and throwable.
     * @param subsystem the name of the subsystem for which the trace was requested.
     * @param msg the message to log.
     * @param cause the Throwable that caused the message if applicable.
     * @param parameters Additional parameters appended to the message.
     */
    private static void log0(TraceLevel level, String subsystem, String msg, Throwable cause, Object[]parameters) {
        if (parameters != null) {
            // Parameters are appended as the list form, for example "msg" with {1, "a"} gives
            // "msg[1, a]"; a null msg gives "null[1, a]".
            msg = msg+Arrays.asList(parameters);
        }
        List lines = getLinesOfText(msg);
        // Stack trace lines follow the message lines and each is printed with the same prefix and
        // subsystem.
        if (cause != null) { lines.addAll(getLinesOfText(cause)); }
        for (Iterator lineIterator = lines.iterator(); lineIterator.hasNext();) {
            final String line = (String)lineIterator.next();

            // Each line is written in several prints, so lines from concurrent threads on
            // System.err can interleave.
            System.err.print(TraceConstants.PRODUCT_ID);
            System.err.print("[");
            if (level != null) { System.err.print(level.name); } else { System.err.print("TRACE"); }
            System.err.print("] ");
            // The shared DateFormat is not thread-safe, so concurrent calls lock the one formatter
            // instance.
            synchronized (date) { System.err.print(date.format(new Date())); }
            System.err.print(": ");
            System.err.print(line);
            if (subsystem != null) {
                System.err.print(" <");
                System.err.print(subsystem);
                System.err.print(">");
            }
            System.err.println();
        }
    }

    /**
     * Return a List of the lines of the given message.
     * @param value the message for which a list of lines is sought.
     * @return the List of lines.
     */
    private static List getLinesOfText(String value) {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        // println ensures at least one line, so a null or empty message still prints one line.
        out.println(value);
        out.close();

        List lines = new LinkedList();
        BufferedReader in = new BufferedReader(new StringReader(buffer.toString()));
        String line = null;
        while (null != (line = readLine(in))) { lines.add(line); }
        return lines;
    }

    /**
     * Return a List of lines for the given throwable object.  Each element of the list will be a line of the output of
     * <code>Throwable.printStackTrace</code>, with any trailing lines for reflection being removed, and output ending
     * upon seeing a line corresponding to the product launcher.
     * @param value the object for which a list of lines is sought.
     * @return the List of lines.
     */
    private static List getLinesOfText(Throwable value) {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        value.printStackTrace(out);
        out.close();

        List lines = new LinkedList();
        List reflection = new LinkedList();
        BufferedReader in = new BufferedReader(new StringReader(buffer.toString()));
        String line = null;
        LINES_LOOP:
        while (null != (line = readLine(in))) {
            // Reflection frames are held back and kept only if a non-reflection frame follows, so
            // trailing reflection frames are dropped.
            if (line.indexOf("sun.reflect.") >= 0 || line.indexOf("java.lang.reflect.") >= 0) {
                reflection.add(line);
            } else if (line.indexOf("com.sydalia.javaperf.launcher.") >= 0) {
                // Frames from the launcher and everything after them, including any Caused by
                // sections, are left out.
                break LINES_LOOP;
            } else {
                lines.addAll(reflection);
                reflection.clear();
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * Read a line of text from a reader, or null if at end of file.
     * @param in the reader from which the line with be read.
     * @return the line read, or null if at end of file.
     */
    private static String readLine(BufferedReader in) {
        String line = null;
        // An IOException is treated as end of input, which ends the read loop.
        try { line = in.readLine(); } catch (IOException ignored) {}
        return line;
    }

    /**
     * Return the tracing level configured in the bootstrap properties.
     * @return the current tracing level, or {@link TraceLevel#FATAL FATAL} if no setting was discovered in the
     * configuration.
     */
    private static TraceLevel getBootstrapTraceLevel() {
        // The bootstrap property wins over the diagnostic one; with neither set, FATAL is used, so
        // levels with severity above it are dropped.
        TraceLevel bootstrapTraceLevel = getTraceLevel("indepth.j2ee.trace.bootstrapTraceLevel");
        if (bootstrapTraceLevel == null) { bootstrapTraceLevel = getTraceLevel("indepth.j2ee.trace.diagnosticLevel"); }
        if (bootstrapTraceLevel == null) { bootstrapTraceLevel = TraceLevel.FATAL; }
        return bootstrapTraceLevel;
    }

    /**
     * Return the specified trace level as represented by the given property.
     * @param name the name of the property containing the desired TraceLevel.
     * @return the level represented by the property, or null if the property has not been defined.
     */
    public static TraceLevel getTraceLevel(String name) {
        String level = BootstrapProperties.getInstance().getProperty(name);
        // An unrecognised name gives whatever findByName returns for it, which may be null and
        // then falls through to the next lookup.
        return level != null ? TraceLevel.findByName(level) : null;
    }

    /**
     * Return whether the specified TraceLevel is enabled.
     * @param level the TraceLevel for which an enablement is sought.
     * @return <code>true</code> if the given level is enabled; <code>false</code> if not.
     */
    public static boolean isTraceLevelEnabled(TraceLevel level) {
        final TraceLevel bootstrapTraceLevel = getBootstrapTraceLevel();

        // A null level always counts as enabled, although the Class log overload filters null as
        // SYSTEM.
        if (level != null && level.severity > bootstrapTraceLevel.severity) { return false; }
        return true;
    }

    /**
     * Return whether the specified TraceLevel is enabled for the specified requestor.
     * @param level the TraceLevel for which an enablement is sought.
     * @param requestor the object for which the TraceLevel is sought.
     * @return <code>true</code> if the given level is enabled; <code>false</code> if not.
     */
    public static boolean isTraceLevelEnabled(TraceLevel level, Object requestor) {
        // The requestor is not consulted; this gives the same answer as the single argument form.
        final TraceLevel bootstrapTraceLevel = getBootstrapTraceLevel();

        if (level != null && level.severity > bootstrapTraceLevel.severity) { return false; }
        return true;
    }

    /**
     * Return whether the specified TraceLevel is enabled for the specified requestor.
     * @param level the TraceLevel for which an enablement is sought.
     * @param requestor the class for which the TraceLevel is sought.
     * @return <code>true</code> if the given level is enabled; <code>false</code> if not.
     */
    public static boolean isTraceLevelEnabled(TraceLevel level, Class requestor) {
        // The requestor is not consulted; only the bootstrap level decides.
        final TraceLevel bootstrapTraceLevel = getBootstrapTraceLevel();

        if (level != null && level.severity > bootstrapTraceLevel.severity) { return false; }
        return true;
    }

    /** A format to print out trace time. **/
    private static final DateFormat date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
}
