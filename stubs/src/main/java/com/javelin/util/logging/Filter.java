/*
 * Stand-in for com.javelin.util.logging.Filter, a JDK 1.3-era copy of java.util.logging that no
 * registry serves.
 */
package com.javelin.util.logging;

public interface Filter {
    boolean isLoggable(LogRecord record);
}
