package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.io.File;
import java.util.Calendar;

/**
 * Logs scheduler messages through one lazily loaded logger and, when a scheduler_debug file exists
 * in the working directory, also prints debug lines to standard output.
 */
public class SchedulerLogger {

    private static Logger logger = null;
    private static boolean debugLoaded = false;
    private static boolean debugIndicator = false;

    /**
     * log exception message
     *
     * @param e               compatible error
     * @param messageSeverity - the severity of the messages to be logged
     * @param messageID       the id of the message to be logged with the current log request
     */
    public static void log(Throwable e, Level messageSeverity, String messageID) {
        init();

        logger.log(messageSeverity, messageID, null, null, e);
    }

    /**
     * log message
     *
     * @param messageSeverity - the severity of the messages to be logged
     * @param messageID       the id of the message to be logged with the current log request
     */
    public static void log(Level messageSeverity, String messageID) {

        init();
        logger.log(messageSeverity, messageID, null, null, new Object[]{});
    }

    /**
     * log message
     *
     * @param messageSeverity - the severity of the messages to be logged
     * @param messageID       the id of the message to be logged with the current log request
     * @param descrt          a description that may replace a placeholder in the log message
     */
    public static void log(Level messageSeverity, String messageID, Object descrt) {

        init();
        logger.log(messageSeverity, messageID, null, null, new Object[]{descrt});
    }

    public static void fine(String msg) {
        init();
        logger.fine(msg);
    }

    /**
     * The null check is not synchronized, so two threads may both load the logger; the loader
     * itself is synchronized.
     */
    private static void init() {
        if (logger == null) {
            getLogger();
        }
    }

    private static synchronized void getLogger() {
        final String productCode = "IN";

        final String infraCode = "FP";

        logger = LogService.loadLogger("com.sydalia.shared." + "util.scheduler", null, productCode, infraCode, null, null, false, null);
    }


    private static synchronized void loadDebug() {
        if (new File("scheduler_debug").exists()) {
            debugIndicator = true;
        } else {
            debugIndicator = false;
        }
    }

    /**
     * The debug file is checked only once; creating or deleting it later has no effect until
     * restart.
     */
    private static boolean doDebug() {
        if (!debugLoaded) {
            loadDebug();
            debugLoaded = true;
        }

        return debugIndicator;
    }


    /**
     * Uses the 12-hour HOUR field without padding, e.g. 14:05:07 prints as 2:5:7.
     */
    private static String formatDate() {
        Calendar cal = Calendar.getInstance();
        String result = cal.get(Calendar.YEAR) +
                "-" +
                (cal.get(Calendar.MONTH) + 1) +
                "-" +
                cal.get(Calendar.DATE) +
                " " +
                cal.get(Calendar.HOUR) +
                ":" +
                cal.get(Calendar.MINUTE) +
                ":" +
                cal.get(Calendar.SECOND) +
                "." +
                cal.get(Calendar.MILLISECOND);
        return result;
    }

    public static void debug(String msg) {
        fine(msg);
        if (doDebug()) {
            System.out.println(formatDate() + " " + msg);
            System.out.flush();
        }
    }
}
