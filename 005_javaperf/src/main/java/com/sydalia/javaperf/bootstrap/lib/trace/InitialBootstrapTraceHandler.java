/*
 * Writes bootstrap trace messages to standard error and drops any whose level number exceeds a
 * threshold read once from the bootstrap properties, which is WARNING when the property is unset
 * or unknown. Each message is expanded with its parameters, split into lines, and followed by the
 * cause's stack trace with launcher frames cut off. Severe levels get a banner and plain lines,
 * while the other levels get one prefixed, timestamped line per text line, tagged with the
 * subsystem. Timestamps are built by hand as GMT from a four-year table of month lengths.
 */
package com.sydalia.javaperf.bootstrap.lib.trace;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InitialBootstrapTraceHandler implements BootstrapTraceHandler {
    // days per month over four years starting 1970; the third year is a leap year
    private static final int[] months = {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
        31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Resolved when the handler is constructed and not reread, so changing the property later has
     * no effect on this instance.
     */
    private final BootstrapTraceLevel level = getBootstrapTraceLevel();

    /**
     * Lower numbers are more severe: with the default WARNING (3), ERROR (1) is enabled and INFO
     * (4) is not, and a null level is always enabled.
     */
    public boolean isBootstrapTraceLevelEnabled(final BootstrapTrace bootstrapTrace,
                                                final BootstrapTraceLevel levelParam) {
        if (levelParam == null || InitialBootstrapTraceHandler.this.level == null) {
            return true;
        }

        return (levelParam.level <= InitialBootstrapTraceHandler.this.level.level);
    }

    public void log(final BootstrapTraceLevel levelParam, final BootstrapTrace bootstrapTrace,
                    final Object requestor, final String message, final Throwable cause, final Object[] parameters) {
        log0(levelParam, bootstrapTrace, requestor, message, cause, parameters);
    }

    /**
     * The class requestor is not passed on, so messages from this overload never show context
     * data.
     */
    public void log(final BootstrapTraceLevel levelParam, final BootstrapTrace bootstrapTrace,
                    final Class requestor, final String message, final Throwable cause, final Object[] parameters) {
        log0(levelParam, bootstrapTrace, null, message, cause, parameters);
    }

    /**
     * Subclasses can redirect output here; returning null makes log0 write nothing.
     */
    protected PrintStream getPrintStream() {
        return System.err;
    }

    protected void log0(final BootstrapTraceLevel levelParam, final BootstrapTrace bootstrapTrace,
                        final Object requestor, final String message, final Throwable cause, final Object[] parameters) {
        PrintStream out = getPrintStream();

        if (out == null) {
            return;
        }

        // Check trace level against trace handler level
        if (levelParam != null && level != null) {
            if (levelParam.level > level.level) {
                return;
            }
        }

        String subsystem = bootstrapTrace.getSubsystemName();
        // Keeps the text after the last dot, so "a.b.Loader" becomes "Loader"; a name with no dot
        // is kept whole.
        subsystem = subsystem.substring(subsystem.lastIndexOf(".") + 1);
        List lines = getLinesOfText(getLocalizedMessage(message, parameters));

        if (cause != null) {
            lines.addAll(getLinesOfText(cause));
        }

        // Null-level messages get neither prefix nor banner, only plain lines followed by a blank
        // line.
        boolean prefix = (levelParam != null);

        // FATAL, ERROR, WARNING and INFO get a " *** NAME *** " banner and unprefixed lines;
        // SYSTEM, DEBUG, VERBOSE and DIAGNOSTIC keep the per-line prefix.
        if ((levelParam != null)
                && (levelParam.level <= BootstrapTraceLevel.INFO.level)
                && (levelParam.level != BootstrapTraceLevel.SYSTEM.level)) {
            prefix = false;
            out.println();
            out.print(" *** ");
            out.print(levelParam.toString());
            out.print(" *** ");
            out.println();
            out.println();
        }

        for (Iterator iline = lines.iterator(); iline.hasNext();) {
            String line = (String) iline.next();
            // The prefixed form is "PSJE[NAME] yyyy-MM-dd HH:mm:ss.SSSS GMT: text
            // <Subsystem:data>", with the timestamp taken anew for every line.
            if (prefix) {
                out.print("PSJE[");
                out.print(levelParam.name);
                out.print("] ");
                format(System.currentTimeMillis(), out);
                out.print(": ");
            }
            if (prefix) {
                out.print(line);
                out.print(" ");
                out.print("<");
                out.print(subsystem);
                if (requestor instanceof BootstrapTraceContext) {
                    Object data = null;
                    // Context data is optional; a failure while fetching it only omits the ":data"
                    // part and does not lose the message.
                    try {
                        data = ((BootstrapTraceContext) requestor).getBootstrapTraceContextData();
                    } catch (Throwable ex) {
                    }
                    if (data != null) {
                        out.print(":");
                        out.print(data);
                    }
                }
                out.println(">");
            } else {
                out.println(line);
            }
        }

        if (!prefix) {
            out.println();
        }

    }

    /**
     * Splits epoch milliseconds into time-of-day fields and a day count, then maps the day count
     * to a year and to a 1-based day within a four-year cycle. For time 0 this gives day 0, year
     * 1970 and month_day 1, and the loop stops at month 0, printing "1970-01-01 00:00:00.0000
     * GMT".
     */
    private void format(long time, PrintStream out) {
        int millisecond = (int) (time % 1000);
        int second = (int) ((time / 1000) % 60);
        int minute = (int) ((time / 60000) % 60);
        int hour = (int) ((time / 3600000) % 24);
        int day = (int) (time / 86400000);

        int year = (int) ((day * 1000L) / 1460964L * 4L) + 1970;
        int month_day = (int) ((day * 1000L) % 1460964L);
        month_day = month_day / 1000 + 1;

        // walk the four-year month table until the day within the cycle is reached
        int ii = 0;
        int month;
        // month runs from 0 to 47 over the table; month / 12 adds the year within the cycle and
        // month % 12 + 1 gives the calendar month, so index 26 is March of the third year.
        for (month = 0; month < 48; month++) {
            ii += months[month];
            if (month_day <= ii) {
                day = month_day - (ii - months[month]);
                break;
            }
        }

        out.print(justify("0000", year + (month / 12)));
        out.print("-");
        out.print(justify("00", (month % 12) + 1));
        out.print("-");
        out.print(justify("00", day));
        out.print(" ");
        out.print(justify("00", hour));
        out.print(":");
        out.print(justify("00", minute));
        out.print(":");
        out.print(justify("00", second));
        out.print(".");
        out.print(justify("0000", millisecond));
        out.print(" GMT");
    }

    /**
     * Left-pads with zeros by keeping the rightmost padding-length characters, so justify("00", 5)
     * gives "05" and justify("00", 123) gives "23".
     */
    private String justify(final String padding, final int value) {
        String s = padding + value;
        return s.substring(s.length() - padding.length());
    }

    /**
     * Writing with println and reading back with readLine normalizes line separators, so newlines
     * embedded in the message become separate output lines.
     */
    private List getLinesOfText(final String message) {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        out.println(message);

        out.close();

        LinkedList lines = new LinkedList();

        BufferedReader in = new BufferedReader(new StringReader(buffer
                .toString()));

        String line;
        while (null != (line = readLine(in))) {
            lines.add(line);
        }

        return lines;
    }

    private List getLinesOfText(final Throwable cause) {
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        cause.printStackTrace(out);

        out.close();

        LinkedList lines = new LinkedList();
        // Reflection frames are held back and emitted only when a later ordinary frame follows
        // them, so a run of them just before a launcher frame is dropped.
        LinkedList reflection = new LinkedList();

        BufferedReader in = new BufferedReader(new StringReader(buffer
                .toString()));

        String line;
        while (null != (line = readLine(in))) {
            if ((line.indexOf("sun.reflect.") >= 0)
                    || (line.indexOf("java.lang.reflect.") >= 0)) {
                reflection.add(line);
            } else {
                // Everything from the first launcher frame on is omitted, including any later
                // "Caused by" sections.
                if (line.indexOf("com.sydalia.javaperf.launcher.") >= 0) {
                    break;
                } else {
                    lines.addAll(reflection);
                    reflection.clear();
                    lines.add(line);
                }
            }
        }

        return lines;
    }

    /**
     * An IOException is treated as end of text, returning null to stop the caller's loop.
     */
    private static String readLine(final BufferedReader in) {
        String line = null;
        try {
            line = in.readLine();
        } catch (IOException e) {
        }
        return line;
    }

    /**
     * getLocalizedMessage0 always returns null here, so the result is the message with the
     * parameter list appended; "Started" with {a, b} gives "Started[a, b]".
     */
    private String getLocalizedMessage(String message, Object[] parameters) {
        String localizedMessage = getLocalizedMessage0(message, parameters);

        if (localizedMessage != null)
            return localizedMessage;

        localizedMessage = message;

        if (parameters != null) {
            localizedMessage = localizedMessage + Arrays.asList(parameters);
        }

        return localizedMessage;
    }

    private String getLocalizedMessage0(String message, Object[] parameters) {
        return null;
    }

    /**
     * Any failure reading the property, or a name that findByName does not know, yields WARNING.
     */
    private BootstrapTraceLevel getBootstrapTraceLevel() {
        BootstrapTraceLevel level = null;

        try {
            level = BootstrapTraceLevel.findByName(BootstrapProperties.getInstance()
                    .getProperty("indepth.j2ee.bootstrap.trace.level"));
        } catch (Throwable ex) {
        }

        if (level == null)
            level = BootstrapTraceLevel.WARNING;

        return level;
    }

}
