/*
 * Stand-in for com.javelin.util.logging.Logger, a JDK 1.3-era copy of java.util.logging that no
 * registry serves. Only the members the program calls: a named logger with a level, a filter and
 * handlers that it hands each loggable record to.
 */
package com.javelin.util.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Logger {

    private final String name;
    private final String resourceBundleName;
    private volatile Level level = Level.INFO;
    private Filter filter;
    private final List<Handler> handlers = new ArrayList<Handler>();

    protected Logger(String name, String resourceBundleName) {
        this.name = name;
        this.resourceBundleName = resourceBundleName;
    }

    /** The registered logger of that name, created and registered when there is none. */
    public static synchronized Logger getLogger(String name) {
        LogManager manager = LogManager.getLogManager();
        Logger logger = manager.getLogger(name);
        if (logger == null) {
            logger = new Logger(name, null);
            Level configured = manager.getLevel(name);
            if (configured != null) {
                logger.setLevel(configured);
            }
            manager.addLogger(logger);
        }
        return logger;
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public synchronized void setLevel(Level newLevel) {
        level = newLevel;
    }

    public boolean isLoggable(Level messageLevel) {
        return messageLevel.intValue() >= level.intValue() && level.intValue() != Level.OFF.intValue();
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter newFilter) {
        filter = newFilter;
    }

    public synchronized void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    public synchronized Handler[] getHandlers() {
        return handlers.toArray(new Handler[handlers.size()]);
    }

    /** Whether records also go to the LogManager's global handlers. */
    public boolean getUseGlobalHandlers() {
        return true;
    }

    public String getResourceBundleName() {
        return resourceBundleName;
    }

    /** The bundle named at construction, or null when there is none or it cannot be found. */
    public ResourceBundle getResourceBundle() {
        if (resourceBundleName == null) {
            return null;
        }
        try {
            return ResourceBundle.getBundle(resourceBundleName);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        Filter current = getFilter();
        if (current != null && !current.isLoggable(record)) {
            return;
        }
        record.setLoggerName(name);
        Handler[] targets = getHandlers();
        for (int i = 0; i < targets.length; i++) {
            targets[i].publish(record);
        }
        if (getUseGlobalHandlers()) {
            Handler[] global = LogManager.getLogManager().getGlobalHandlers();
            for (int i = 0; i < global.length; i++) {
                global[i].publish(record);
            }
        }
    }

    public void log(Level messageLevel, String msg) {
        log(new LogRecord(messageLevel, msg));
    }
}
