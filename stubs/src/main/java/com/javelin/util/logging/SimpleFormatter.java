/*
 * Stand-in for com.javelin.util.logging.SimpleFormatter (JDK 1.3-era logging that no registry
 * serves): hands the record on to java.util.logging.SimpleFormatter.
 */
package com.javelin.util.logging;

public class SimpleFormatter extends Formatter {

    private final java.util.logging.SimpleFormatter jdk = new java.util.logging.SimpleFormatter();

    public String format(LogRecord record) {
        return jdk.format(record.toJdkRecord());
    }
}
