package com.sydalia.javaperf.util;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

/**
 * The SentryController is a utility that creates/deletes XML files to mark
 * that a process (JECOL or FP) has started or stopped.
 * <bl>
 * <li>It can be run as a process, passing the process name (JECOL/FP) and the
 * action (START/STOP) as arguments.</li>
 * <li>It can be called from Java through {@link #execute(String, String)}.</li>
 * </bl>
 * */
public class SentryController {

    /** process name for JECOL */
    public static final String COLLECTOR_PROCESS = "JECOL";

    /** process name for FP */
    public static final String FP_PROCESS = "FP";

    /** product code for this product.  This is used in filename */
    public static final String PRODUCT_CODE = "JE";

    /** filename extension for the indication files */
    public static final String EXTENSION = ".xml";

    /** filename separator (underscore) used for putting all of the pieces of the filename together */
    public static final String UNDERSCORE = "_";

    /** beginning XML marker. */
    public static final String START_TAG = "<indication-file>";

    /** closing XML marker. */
    public static final String END_TAG = "</indication-file>";

    /** beginning XML marker. */
    public static final String START_CREATE = "<create-time>";

    /** closing XML marker. */
    public static final String END_CREATE = "</create-time>";

    /** path to the agents directory this is determined in the constructor. */
    public String filepath = "";

    /** This flag is used to determine if the sentry files need to be create/delete.*/
    public boolean sentryFlag = true;

    /** the home directory for the entire i3 product set. */
    public String i3_home = "";

    /** home directory of indepth-j2ee product. */
    public String indepth_j2ee_home = "";

    /** file seprator used in directory paths. */
    public String file_sep = "";

    /**
     * Path of the sentry log, empty unless set from outside; with an empty path logMessage cannot
     * open the log and falls back to standard output.
     */
    public static String logfp  = "";

    /* create the sentry.log in this.logfp. */
    public static PrintWriter pw = null;

    /**
     * Reads the bootstrap properties once; later changes to them do not move filepath or
     * sentryFlag.
     */
    public SentryController() {

        indepth_j2ee_home = BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");
        file_sep = BootstrapProperties.getInstance().getProperty("file.separator");

        String prop = BootstrapProperties.getInstance().getProperty("indepth.j2ee.sentry");

        // A missing or empty property leaves the sentry files enabled; any other value turns them
        // on only if it reads "true", ignoring case.
        if ( isNull(prop) ) {
            sentryFlag = true;
        } else {
            sentryFlag = Boolean.valueOf(prop).booleanValue();
        }

        // i3_home is two levels above the indepth-j2ee home, e.g. "/opt/i3/products/je" + "/../.."
        // reaching "/opt/i3".
        i3_home = indepth_j2ee_home
            + file_sep
            + ".."
            + file_sep
            + "..";

        // filepath ends with a separator so getName can append the bare file name, e.g.
        // ".../infra/sentry/agents/JE_FP.xml".
        filepath = i3_home
            + file_sep
            + "infra"
            + file_sep
            + "sentry"
            + file_sep
            + "agents"
            + file_sep;
    }

    /**
     * check null.
     * @return true if this file name is null or empty.
     */
    public boolean isNull(String str) {
        if ( str == null ) {
            return true;
        }

        // Only the exact empty string counts as empty; a value of spaces is not treated as null.
        if ( str.equalsIgnoreCase("") ) {
            return true;
        }

        return false;

    }

    /**
     * create an XML file that has the contents shown below. A very simple one.
    <indication-file><create-time>1068169172</create-time></indication-file>
     * @param process is the product name
     * @throws Exception when it fails to create the file.
     */
    public void createEntry(String process) throws Exception {

        // Removes any earlier file first so the new one always carries a fresh create time.
        deleteEntry(process);

        String fname = getName(process);

        try {

            // The writer is not closed if println throws, so a failure mid-write can leave the
            // file handle open.
            FileWriter fw = new FileWriter(fname);
            PrintWriter pw = new PrintWriter(fw);

            pw.println(START_TAG
                       + START_CREATE
                       + getTimeInSeconds()
                       + END_CREATE
                       + END_TAG);

            pw.flush();
            pw.close();

        } catch (IOException ex) {
            ex.printStackTrace();
            String message = "Failed to createEntry in: "
                       + fname
                       + " " + ex.getMessage();
            // Wraps the I/O failure with the file name; for an unknown process fname is empty and
            // the open fails.
            throw (new Exception(message));
        }
    }

    /**
     * delete the file that has been created by this program.
     * ignore any I/O failures.
     * @param process is the product name.
     */
    public void deleteEntry(String process) {
        String fname = getName(process);
        File file = new File(fname);
        // The result of delete is not checked, so a file that cannot be removed stays without
        // notice.
        if ( file.exists() == true ) {
            file.delete();
        }
    }

    /**
     * execute the sentry controller.  Either create the sentry file or to
     * delete a sentry file.
     * @param process is the product name
     * @param action is start or stop
     */
    public void execute(String process, String action) throws Exception {

        try {

            // With the sentry flag off, both START and STOP do nothing; actions other than START
            // or STOP are always ignored.
            if ( sentryFlag == true ) {
                 if ( action.equalsIgnoreCase("STOP") ) {
                     deleteEntry(process);
                 } else if ( action.equalsIgnoreCase("START") ) {
                     createEntry(process);
                 }
            }

        } catch (Exception anyex) {
            anyex.printStackTrace();
            String message = "Exception in executing the sentryController "
            + ", process: " + process
            + " action: " + action
            + " "
            + anyex.getMessage();
            throw (new Exception(message));
        } catch (java.lang.Error anyerr) {
            anyerr.printStackTrace();
            String message = "Exception in executing the sentryController "
            + ", process: " + process
            + " action: " + action
            + " "
            + anyerr.getMessage();
            throw (new Exception(message));
        }
    }

    /**
     * write an error message to the sentry log in logfp, falling back to
     * standard output if the log cannot be written.
     */
    public static void logMessage(String message) {

        try {

            // The log writer is opened lazily on first use and kept open; main closes it on exit.
            if ( pw == null ) {
                 FileWriter fw = new FileWriter(logfp);
                 pw = new PrintWriter(fw);
            }

            pw.println("PSJE[ERROR] " + message );
            pw.flush();

        } catch (Exception ex) {
            ex.printStackTrace();

            System.out.println("PSJE[ERROR] Cannot create a Sentry.log " + logfp);
            System.out.println("PSJE[ERROR] Message to be logged: " + message);
        }
    }
    /**
     * get the current time in seconds.
     * @return time in seconds.
     */
    public String getTimeInSeconds() {

        long timeMillis = Calendar.getInstance().getTime().getTime();
        // Integer division truncates, e.g. 1068169172999 ms gives 1068169172 s.
        long timeSec = timeMillis/1000;
        String strTimeSec = Long.toString(timeSec);

        return strTimeSec;
    }

    /**
      * get the name of the file that has been created by this program.
      * JE_FP.xml or JE_JECOL.xml.
      * <p>
      * file path is $i3_home/infra/sentry/agents
      * <pre>
      * i3_home                     is the path to all of the i3
      *                             products suite.  This path is dervied
      *                             as: ( indepth_j2ee_home ../..)
      * indepth_j2ee_home           is taken from the bootstrap property
      *                             indepth.j2ee.home and maps to the path
      *                             for indepth-j2ee.
      *
      *</pre>
      *
      * @param process is the product that is named as the XML file name.
      * @return the file name, or an empty string for an unknown process.
      */
    public String getName(String process) {

        String name = "";

        // Case is ignored for the match, but the file name always uses the upper-case constant, so
        // "fp" still yields JE_FP.xml.
        if ( process.equalsIgnoreCase(COLLECTOR_PROCESS) ) {
             name =
             filepath
             + PRODUCT_CODE
             + UNDERSCORE
             + COLLECTOR_PROCESS
             + EXTENSION;
        } else if ( process.equalsIgnoreCase(FP_PROCESS) ) {
             name =
             filepath
             + PRODUCT_CODE
             + UNDERSCORE
             + FP_PROCESS
             + EXTENSION;
        }

        return name;

    }

    public static void usage() {
        System.out.println("Usage: com.sydalia.javaperf.admin.SentryController {JECOL/FP} {START/STOP}");
        logMessage("Usage: com.sydalia.javaperf.admin.SentryController {JECOL/FP} {START/STOP}");
    }

    public static void main(String args[]) {

        try {

            SentryController sc = new SentryController();

            // Exits with status 1 before execute when the argument count is not exactly two.
            if ( args.length != 2 ) {
                logMessage("Illegal Usage");
                System.out.println("PSJE[ERROR] Illegal Usage");
                usage();
                System.exit(1);
            }

            String process = args[0];
            String action = args[1];

            sc.execute(process, action);

            if ( pw != null ) {
                pw.flush();
                pw.close();
            }
        } catch (Exception ex) {
            // Failures are only printed; the process still exits normally.
            ex.printStackTrace();
        }

    }
}
