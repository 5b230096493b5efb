/*
 * Stand-in for com.javelin.util.logging.LogManager, a JDK 1.3-era copy of java.util.logging that
 * no registry serves. Only the members the program calls: the registry of named loggers, the
 * configuration properties ("NAME.level", "handlers") and the global handlers. The first call reads
 * the file that the system property "logging.properties" names, when it exists.
 */
package com.javelin.util.logging;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class LogManager {

    private static LogManager manager;

    private final Hashtable<String, Logger> loggers = new Hashtable<String, Logger>();
    private final List<Handler> globalHandlers = new ArrayList<Handler>();
    private Properties properties = new Properties();

    public static synchronized LogManager getLogManager() {
        if (manager == null) {
            manager = new LogManager();
            String configuration = System.getProperty("logging.properties");
            if (configuration != null) {
                try {
                    InputStream in = new FileInputStream(configuration);
                    try {
                        manager.readConfiguration(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // No configuration file: loggers keep their defaults.
                }
            }
        }
        return manager;
    }

    /** Reads properties; "handlers" lists the classes of the global handlers, made here. */
    public synchronized void readConfiguration(InputStream in) {
        Properties read = new Properties();
        try {
            read.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read logging configuration: " + e.getMessage());
        }
        properties = read;
        globalHandlers.clear();
        StringTokenizer names = new StringTokenizer(read.getProperty("handlers", ""), " ,");
        while (names.hasMoreTokens()) {
            String className = names.nextToken();
            try {
                globalHandlers.add((Handler) Class.forName(className).newInstance());
            } catch (Exception e) {
                System.err.println("cannot create log handler " + className + ": " + e);
            }
        }
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    /** The configured level of the named logger ("NAME.level"), or null. */
    public Level getLevel(String loggerName) {
        String value = properties.getProperty(loggerName + ".level");
        if (value == null) {
            return null;
        }
        try {
            return Level.parse(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Registers the logger; false when one of that name is already there. */
    public synchronized boolean addLogger(Logger logger) {
        if (loggers.containsKey(logger.getName())) {
            return false;
        }
        loggers.put(logger.getName(), logger);
        return true;
    }

    public synchronized Logger getLogger(String name) {
        return loggers.get(name);
    }

    public synchronized Enumeration<String> getLoggerNames() {
        return Collections.enumeration(new ArrayList<String>(loggers.keySet()));
    }

    synchronized Handler[] getGlobalHandlers() {
        return globalHandlers.toArray(new Handler[globalHandlers.size()]);
    }

    public synchronized void removeAllGlobalHandlers() {
        for (int i = 0; i < globalHandlers.size(); i++) {
            globalHandlers.get(i).close();
        }
        globalHandlers.clear();
    }
}
