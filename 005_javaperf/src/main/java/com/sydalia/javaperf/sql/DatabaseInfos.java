package com.sydalia.javaperf.sql;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The database behind each monitored JDBC connection, read once from the connection's meta data
 * and kept until the next refresh (DatabaseInfosConfiguration.getDbRefreshInterval() seconds).
 * While it reads the meta data, the instrumented JDBC hooks of the same thread see
 * isExecutingInternalQuery() and skip the call. A database whose product the JDBC configuration
 * names gets that product's name and code, and the value of its query (first column of the first
 * row) as its P4DB instance id: the id of an instance that the platform monitors.
 */
public class DatabaseInfos {
    private static final Trace trace = Trace.getInstance(DatabaseInfos.class);

    /**
     * connection to SQLDatabase; the connections are held weakly
     */
    private static final Map databases = new WeakHashMap();

    /**
     * Non-null only while readDatabase runs on this thread.
     */
    private static final ThreadLocal internalQuery = new ThreadLocal();

    /**
     * time of the last refresh, on the caller's clock; -1 until the first check
     */
    private static long lastRefresh = -1;

    private static DatabaseConfigRuntime[] databaseConfigs = new DatabaseConfigRuntime[0];

    private static JdbcUrlMappingRuntime[] jdbcUrlMappings = new JdbcUrlMappingRuntime[0];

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
        // The lock covers only the map, never the JDBC reads, so slow meta data calls do not block
        // other connections.
        synchronized (databases) {
            SQLDatabase database = (SQLDatabase) databases.get(connection);
            if (database != null || !create) {
                return database;
            }
        }
        // Two threads may both read the same new connection; the later put replaces the earlier
        // result.
        SQLDatabase database = readDatabase((Connection) connection);
        // A failed read is not stored, so the next call with create tries again.
        if (database != null) {
            synchronized (databases) {
                databases.put(connection, database);
            }
        }
        return database;
    }

    private static SQLDatabase readDatabase(Connection connection) {
        // Set before any JDBC call, so the instrumented hooks of this thread skip both the meta
        // data calls and the instance id query.
        internalQuery.set(Boolean.TRUE);
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            String productName = metaData.getDatabaseProductName();
            DatabaseConfigRuntime config = getDatabaseConfig(productName);
            // A configured product supplies the code and the instance id; otherwise
            // validateSupportedDB gives the code and the id stays null.
            SQLDatabase database = new SQLDatabase(metaData.getURL(), productName,
                    config == null ? SQLDatabase.validateSupportedDB(productName) : config.getProductCode(),
                    metaData.getDatabaseProductVersion(), metaData.getDriverName(), metaData.getUserName(),
                    config == null ? null : readInstanceId(connection, config.getQuery()));
            if (config != null) {
                database.setProductName(config.getProductName());
            }
            // A local copy, so a concurrent setConfiguration cannot swap the array in the middle
            // of the loop.
            JdbcUrlMappingRuntime[] mappings = jdbcUrlMappings;
            // Every matching mapping is applied, so the last match wins, and it overrides the
            // configured product name.
            for (int i = 0; i < mappings.length; i++) {
                if (mappings[i].getJdbcUrl().equals(database.getJdbcUrl())) {
                    database.setProductName(mappings[i].getProductName());
                    database.setDatabaseServer(mappings[i].getDatabaseServer());
                    database.setDatabaseName(mappings[i].getDatabaseName());
                }
            }
            return database;
        } catch (Throwable unexpected) {
            trace.log(TraceLevel.DEBUG, "Cannot read the database of a connection", unexpected);
            return null;
        } finally {
            // Cleared in finally, so the flag never outlives the read, even after a failure.
            internalQuery.set(null);
        }
    }

    private static DatabaseConfigRuntime getDatabaseConfig(String productName) {
        // A local copy for the same reason as the mappings.
        DatabaseConfigRuntime[] configs = databaseConfigs;
        for (int i = 0; i < configs.length; i++) {
            // A config can name several product names; the first config that lists this one wins.
            if (Arrays.asList(configs[i].getDatabaseProductName()).contains(productName)) {
                return configs[i];
            }
        }
        return null;
    }

    /**
     * @return the query's first value, or null when the database gives none (no monitored instance)
     */
    private static String readInstanceId(Connection connection, String query) throws Exception {
        // A missing or blank query means the product has no instance id.
        if (query == null || query.trim().length() == 0) {
            return null;
        }
        Statement statement = null;
        try {
            statement = connection.createStatement();
            ResultSet rows = statement.executeQuery(query);
            // Only the first column of the first row counts; an empty result gives null.
            return rows.next() ? rows.getString(1) : null;
        } catch (SQLException notMonitored) {
            trace.log(TraceLevel.DEBUG, "The database gives no instance id", notMonitored);
            return null;
        } finally {
            if (statement != null) {
                // Closing the statement also closes its result set.
                statement.close();
            }
        }
    }

    /**
     * Takes the databases and JDBC URL mappings of the JDBC configuration; the known databases are
     * read again.
     */
    public static void setConfiguration(DatabaseConfigRuntime[] configs, JdbcUrlMappingRuntime[] mappings) {
        synchronized (databases) {
            databaseConfigs = configs;
            jdbcUrlMappings = mappings;
            // Clearing makes every connection be read again under the new configuration on its
            // next getDatabase with create.
            databases.clear();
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
            // The first check only starts the clock.
            if (lastRefresh < 0) {
                lastRefresh = currentTime;
            } else if (currentTime - lastRefresh >= DatabaseInfosConfiguration.getDbRefreshInterval() * 1000L) {
                databases.clear();
                lastRefresh = currentTime;
            }
        }
    }
}
