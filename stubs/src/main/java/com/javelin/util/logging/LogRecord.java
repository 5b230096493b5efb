/*
 * Stand-in for com.javelin.util.logging.LogRecord, a JDK 1.3-era copy of java.util.logging that no
 * registry serves. Only the members the program calls; toJdkRecord hands a record on to
 * java.util.logging.
 */
package com.javelin.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ResourceBundle;

public class LogRecord {

    private Level level;
    private String message;
    private long millis;
    private String loggerName;
    private Object[] parameters;
    private Throwable thrown;
    private String sourceClassName;
    private String sourceMethodName;
    private ResourceBundle resourceBundle;
    private int threadID;

    public LogRecord(Level level, String msg) {
        this.level = level;
        this.message = msg;
        // The thread id stays 0 here, whereas java.util.logging.LogRecord sets it from the
        // creating thread, so toJdkRecord passes on 0 unless setThreadID was called.
        this.millis = System.currentTimeMillis();
    }

    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getMillis() { return millis; }
    public void setMillis(long millis) { this.millis = millis; }
    public String getLoggerName() { return loggerName; }
    public void setLoggerName(String name) { this.loggerName = name; }
    public Object[] getParameters() { return parameters; }
    public void setParameters(Object[] parameters) { this.parameters = parameters; }
    public Throwable getThrown() { return thrown; }
    public void setThrown(Throwable thrown) { this.thrown = thrown; }
    public String getSourceClassName() { return sourceClassName; }
    public void setSourceClassName(String name) { this.sourceClassName = name; }
    public String getSourceMethodName() { return sourceMethodName; }
    public void setSourceMethodName(String name) { this.sourceMethodName = name; }
    public ResourceBundle getResourceBundle() { return resourceBundle; }
    public void setResourceBundle(ResourceBundle bundle) { this.resourceBundle = bundle; }
    public int getThreadID() { return threadID; }
    public void setThreadID(int threadID) { this.threadID = threadID; }

    /** The printed stack trace of the thrown exception, or null when there is none. */
    public String getThrownStackTrace() {
        if (thrown == null) {
            return null;
        }
        StringWriter text = new StringWriter();
        thrown.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** The same record as a java.util.logging record. */
    java.util.logging.LogRecord toJdkRecord() {
        java.util.logging.LogRecord record = new java.util.logging.LogRecord(level.toJdkLevel(), message);
        record.setMillis(millis);
        record.setLoggerName(loggerName);
        record.setParameters(parameters);
        record.setThrown(thrown);
        record.setSourceClassName(sourceClassName);
        record.setSourceMethodName(sourceMethodName);
        record.setResourceBundle(resourceBundle);
        record.setThreadID(threadID);
        return record;
    }
}
