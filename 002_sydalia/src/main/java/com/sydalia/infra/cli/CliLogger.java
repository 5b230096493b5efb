/*
 * Provides a shared CLI logger, loaded on first use, and sends screen messages to standard output.
 * When CommunicationForI3FP.inI3FP is set, messages instead go into a per-thread buffer, which
 * getStdout() returns and empties. The info and warn helpers only add a prefix before handing the
 * text to messageToScreen.
 */
package com.sydalia.infra.cli;

import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

public class CliLogger {
    /** The log alias. */
    public static String ALIAS = "infra.cli";

    private static Logger m_logger = null;

    /**
     * Each thread gets its own buffer from initialValue, so messages collected for concurrent
     * requests stay apart.
     */
    private static ThreadLocal<StringBuffer> m_messagesToStdout =
        new ThreadLocal<StringBuffer>() {
            protected synchronized StringBuffer initialValue() {
                return new StringBuffer();
            }
    };

    /**
     * Gets logger synced.
     */
    private static synchronized void getLoggerSynced() {
        m_logger =
            LogService.loadLogger(
            "com.sydalia.infra.cli",
            null,
            "IN",
            "INBA",
            null,
            null,
            false,
            ALIAS);
    }

    /**
     * Gets logger.
     *
     * @return logger
     */
    public static Logger getLogger() {
        // The logger is loaded only while the field is null; later calls reuse the stored one.
        if (m_logger == null) {
            getLoggerSynced();
        }
        return m_logger;
    }


    public static void infoToScreen(String msg) {
        messageToScreen("Informative message: " + msg);
    }

    public static void infoActionItemsWereIssued() {
        infoToScreen("Action items were issued.");
    }

    public static void warnToScreen(String msg) {
        messageToScreen("Warning: " + msg);
    }

    /**
     * Returns the messages collected for this thread and clears them.
     */
    public static String getStdout() {
        String result = m_messagesToStdout.get().toString();
        // Putting in a new buffer means the next call returns only messages added after this one.
        m_messagesToStdout.set(new StringBuffer());
        return result;
    }

    /**
     * Inside I3FP the message is collected per thread, otherwise it is printed.
     */
    private static void messageToScreen(String msg) {
        if (CommunicationForI3FP.inI3FP) {
            m_messagesToStdout.get().append(msg + "\n");
        } else {
            System.out.println(msg);
        }
    }

    /**
     * For example, "Disk full." comes out as "Warning: Disk full. The error will be ignored. Check
     * logs for more details. ..." through messageToScreen.
     */
    public static void warnToScreenAndContiue(String msg) {
        warnToScreen(
            msg
                + " The error will be ignored. "
                + "Check logs for more details. "
                + "Fix the problem and retry the operation if required.");
    }
}
