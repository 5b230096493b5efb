/*
 * Stand-in for com.javelin.util.logging.Handler, a JDK 1.3-era copy of java.util.logging that no
 * registry serves. Only the members the program calls.
 */
package com.javelin.util.logging;

public abstract class Handler {

    private Level level = Level.ALL;
    private Filter filter;
    private Formatter formatter;

    public abstract void publish(LogRecord record);

    public abstract void flush();

    public abstract void close();

    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public Filter getFilter() { return filter; }
    public void setFilter(Filter filter) { this.filter = filter; }
    public Formatter getFormatter() { return formatter; }
    public void setFormatter(Formatter formatter) { this.formatter = formatter; }

    /** True when the record's level reaches the handler's and its filter, if any, takes it. */
    public boolean isLoggable(LogRecord record) {
        if (record == null || record.getLevel().intValue() < level.intValue() || level.intValue() == Level.OFF.intValue()) {
            return false;
        }
        return filter == null || filter.isLoggable(record);
    }
}
