package com.sydalia.javaperf.sql;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The database behind each monitored JDBC connection, read once from the connection's meta data
 * and kept until the next refresh (DatabaseInfosConfiguration.getDbRefreshInterval() seconds).
 * While it reads the meta data, the instrumented JDBC hooks of the same thread see
 * isExecutingInternalQuery() and skip the call.
 */
public class DatabaseInfos {
    private static final Trace trace = Trace.getInstance(DatabaseInfos.class);

    /**
     * connection to SQLDatabase; the connections are held weakly
     */
    private static final Map databases = new WeakHashMap();

    private static final ThreadLocal internalQuery = new ThreadLocal();

    /**
     * time of the last refresh, on the caller's clock; -1 until the first check
     */
    private static long lastRefresh = -1;

    private DatabaseInfos() {
    }

    /**
     * @param connection a java.sql.Connection; any other object has no database
     * @param create true to read the database from the connection when it is not known yet
     * @return the database, or null when it is unknown or cannot be read
     */
    public static SQLDatabase getDatabase(Object connection, boolean create) {
        if (!(connection instanceof Connection)) {
            return null;
        }
        synchronized (databases) {
            SQLDatabase database = (SQLDatabase) databases.get(connection);
            if (database != null || !create) {
                return database;
            }
        }
        SQLDatabase database = readDatabase((Connection) connection);
        if (database != null) {
            synchronized (databases) {
                databases.put(connection, database);
            }
        }
        return database;
    }

    private static SQLDatabase readDatabase(Connection connection) {
        internalQuery.set(Boolean.TRUE);
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String productName = metaData.getDatabaseProductName();
            return new SQLDatabase(metaData.getURL(), productName, SQLDatabase.validateSupportedDB(productName),
                    metaData.getDatabaseProductVersion(), metaData.getDriverName(), metaData.getUserName(), null);
        } catch (Throwable unexpected) {
            trace.log(TraceLevel.DEBUG, "Cannot read the database of a connection", unexpected);
            return null;
        } finally {
            internalQuery.set(null);
        }
    }

    /**
     * @return true while this thread reads database information itself
     */
    public static boolean isExecutingInternalQuery() {
        return internalQuery.get() != null;
    }

    /**
     * Forgets every known database once the refresh interval has passed, so that they are read again.
     * @param currentTime the time in milliseconds
     */
    public static void checkRefresh(long currentTime) {
        synchronized (databases) {
            if (lastRefresh < 0) {
                lastRefresh = currentTime;
            } else if (currentTime - lastRefresh >= DatabaseInfosConfiguration.getDbRefreshInterval() * 1000L) {
                databases.clear();
                lastRefresh = currentTime;
            }
        }
    }
}
