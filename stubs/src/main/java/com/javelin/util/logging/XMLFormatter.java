/*
 * Stand-in for com.javelin.util.logging.XMLFormatter (JDK 1.3-era logging that no registry
 * serves): hands the record on to java.util.logging.XMLFormatter.
 */
package com.javelin.util.logging;

public class XMLFormatter extends Formatter {

    private final java.util.logging.XMLFormatter jdk = new java.util.logging.XMLFormatter();

    public String format(LogRecord record) {
        return jdk.format(record.toJdkRecord());
    }

    public String getHead(Handler handler) {
        return jdk.getHead(null);
    }

    public String getTail(Handler handler) {
        return jdk.getTail(null);
    }
}
