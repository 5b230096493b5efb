/*
 * Stand-in for com.javelin.util.logging.Formatter, a JDK 1.3-era copy of java.util.logging that
 * no registry serves. formatMessage hands on to java.util.logging.Formatter.
 */
package com.javelin.util.logging;

public abstract class Formatter {

    private static final java.util.logging.Formatter JDK = new java.util.logging.SimpleFormatter();

    public abstract String format(LogRecord record);

    public String getHead(Handler handler) {
        return "";
    }

    public String getTail(Handler handler) {
        return "";
    }

    /** The message, localized through the record's bundle and with its {0} parameters filled. */
    public String formatMessage(LogRecord record) {
        return JDK.formatMessage(record.toJdkRecord());
    }
}
