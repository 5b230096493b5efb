/*
 * Holds the timing figures for one SQL statement run against one database: total duration, slowest
 * and fastest response, CPU time and number of invocations. addStatistics merges another
 * contributor's figures into these. The initialize overloads reset the counters so that a new
 * contributor counts one invocation, whose duration is both its maximum and its minimum.
 * getHashCode keys a contributor by database and statement. buildSQLDestinationHashString and
 * getSQLContributorDestination describe the database side as a lower-cased key string and as a
 * readable name. The Trace logger is resolved once, through loadClass and the cached
 * sqlContributorClass field.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.sql.SQLDatabase;
import com.sydalia.javaperf.sql.SQLDatabaseDefaults;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.Serializable;

public class SQLContributor
    implements Serializable {

  /**
   * Empty String
   */
  private static final String EMPTY_STRING = "";

  /**
   * Serial Version UID
   */
  private static final long serialVersionUID = -1736293408181421817L;

  /**
   * Set only by the four-argument initialize and setStartTime; the other constructors leave it 0.
   */
  long startTime;

  /**
   * addStatistics adds to this, so after a merge it is the total over all invocations, not one
   * response.
   */
  long duration;

  long maxResponse;

  long minResponse;

  long CPUDuration = 0;

  long maxCPUDuration = 0;

  /**
   * Starts at 1 so that even the plain constructor counts one execution.
   */
  long invocations = 1;

  private SQLStatement sqlStatement;

  private SQLDatabase database;

  /**
   * Delimeter char for SQL destination hash string
   */
  private static final char HASH_DELIM = '|';

  /**
   * sqlContributorClass is still null when this initializer runs, so loadClass runs once and its
   * Class is cached in that field.
   */
  private static final Trace trace = Trace
      .getInstance(SQLContributor.sqlContributorClass == null
        ? (SQLContributor.sqlContributorClass = loadClass("com.sydalia.javaperf.lib.aggregator.SQLContributor"))
        : SQLContributor.sqlContributorClass);

  protected void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  protected void setDuration(long duration) {
    this.duration = duration;
  }

  protected void setMaxResponse(long maxResponse) {
    this.maxResponse = maxResponse;
  }

  protected void setMinResponse(long minResponse) {
    this.minResponse = minResponse;
  }

  protected void setCPUDuration(long cPUDuration) {
    CPUDuration = cPUDuration;
  }

  protected void setMaxCPUDuration(long maxCPUDuration) {
    this.maxCPUDuration = maxCPUDuration;
  }

  protected void setInvocations(long invocations) {
    this.invocations = invocations;
  }

  SQLContributor() {
    // plain constructor
  }

  /**
   * The one duration seeds total, maximum and minimum; the contributor counts one invocation and
   * no CPU time.
   */
  SQLContributor(SQLDatabase database, SQLStatement statement, long duration) {
    initialize(database, statement, duration);
  }

  SQLContributor(SQLDatabase database, SQLStatement statement, long startTime, long duration) {
    initialize(database, statement, startTime, duration);
  }

  /**
   * For figures that already cover several runs. CPU time and invocation count are assigned after
   * initialize because initialize resets both to their single-run values.
   */
  SQLContributor(
      SQLDatabase database, SQLStatement statement, long duration, long cpuDuration,
      long invocationsCount) {
    initialize(database, statement, duration);
    CPUDuration = cpuDuration;
    maxCPUDuration = cpuDuration;
    invocations = invocationsCount;
  }

  /**
   * Resets every counter except startTime, which keeps its current value.
   */
  void initialize(SQLDatabase database, SQLStatement statement, long duration) {
    this.sqlStatement = statement;
    this.database = database;
    this.duration = duration;
    this.maxResponse = duration;
    this.minResponse = duration;
    invocations = 1;
    CPUDuration = 0;
    maxCPUDuration = 0;
  }

  void initialize(SQLDatabase database, SQLStatement statement, long startTime, long duration) {
    initialize(database, statement, duration);
    // Assigned after the reset, because the three-argument initialize does not touch startTime.
    this.startTime = startTime;
  }

  public void setDatabase(SQLDatabase d) {
    database = d;
  }

  public long getMaxCPUDuration() {
    return maxCPUDuration;
  }

  public long getCPUDuration() {
    return CPUDuration;
  }

  public String getStatement() {
    return sqlStatement.getStatement();
  }

  public SQLStatement getSqlStatement() {
    return sqlStatement;
  }

  /**
   * @return SQL duration in ms.
   */
  public long getDuration() {
    return duration;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getInvocations() {
    return invocations;
  }

  public SQLDatabase getDatabase() {
    return database;
  }

  /**
   * Used as the Hashtable key in SQLContributors: the decimal database hashCode (0 when there is
   * no database) followed directly by the statement's Base64 hash, with no separator. Database
   * hash 12345 and statement hash "AbC" give "12345AbC". sqlStatement must be set.
   */
  public String getHashCode() {
    StringBuffer res = new StringBuffer();

    // database hash followed by the statement hash
    res.append(database != null ? database.hashCode() : 0);
    res.append(sqlStatement.getBase64Hash());

    return res.toString();
  }

  public long getMaxResponse() {
    return maxResponse;
  }

  public long getMinResponse() {
    return minResponse;
  }

  /**
   * Uses the other's own max and min response for the extremes, so an already merged
   * contributor is compared by its extremes, not its sum.
   */
  public void addStatistics(SQLContributor other) {
    // Example: this has 2 invocations, duration 300, max 200 and min 100, and other has 1, 50, 50
    // and 50. The result is 3 invocations, duration 350, max 200 and min 50. CPU totals add up,
    // and the CPU maximum takes the larger value.
    invocations += other.getInvocations();
    maxResponse = Math.max(maxResponse, other.getMaxResponse());
    minResponse = Math.min(minResponse, other.getMinResponse());
    duration += other.getDuration();
    CPUDuration += other.CPUDuration;
    maxCPUDuration = Math.max(maxCPUDuration, other.getMaxCPUDuration());
  }

  public void setJdbcURL(String jdbcURL) {
    // This setter and the three below write to the referenced SQLDatabase, not to this object, and
    // need database to be set.
    database.setJdbcUrl(jdbcURL);
  }

  public void setDatabaseName(String databaseName) {
    database.setDatabaseName(databaseName);
  }

  public void setDatabaseServer(String serverName) {
    database.setDatabaseServer(serverName);
  }

  public void setDatabaseType(String dbType) {
    database.setProductName(dbType);
  }

  public void setSQLStatement(SQLStatement sqlStatement) {
    this.sqlStatement = sqlStatement;
  }

  public String getP4DbInstanceId() {
    // This accessor and the two below return null instead of failing when no database is set.
    return database == null ? null : database.getP4DbInstanceId();
  }

  public String getConnectionString() {
    return database == null ? null : database.getJdbcUrl();
  }

  public String getConnectionStringSmartlinkHashCode() {
    return database == null ? null : database.getJdbcUrlSmartlinkHashCode();
  }

  /**
   * Returns hash index string for <code>this</code> SQL direction. The index is constructed from the destination,
   * the database type, the database server, the database name (or instance ID), the JDBC connection string and two
   * empty attributes, separated by '|' and lower cased.
   * 
   * @return hash index
   */
  @SuppressWarnings( "boxing" )
  public String buildSQLDestinationHashString() {
    // The readable destination always comes first, so a contributor without a database yields only
    // that text, lower-cased.
    String destination = getSQLContributorDestination();
    StringBuffer destinationSbf = new StringBuffer(destination);
    String type = SQLDatabase.DEFAULT_DB_TYPE;
    SQLDatabase sqlDB = getDatabase();
    String attr1 = EMPTY_STRING;
    String attr2 = SQLDatabaseDefaults.DB_NAME.toString();
    String attr3 = EMPTY_STRING;
    String attr4 = EMPTY_STRING;
    String attr5 = EMPTY_STRING;
    if (sqlDB != null) {
      // A null result means the product name is not supported, and the default type is used in its
      // place.
      type = SQLDatabase.validateSupportedDB(sqlDB.getDatabaseProductName());
      if (type == null) {

        /*
         * unsupported DB types fall back to the default type
         */
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
          trace.log(TraceLevel.DEBUG,
              "DB type replaced by default: " + SQLDatabase.DEFAULT_DB_TYPE +
                  " for unsupported type: " + sqlDB.getDatabaseProductName());
        }
        type = SQLDatabase.DEFAULT_DB_TYPE;

      }
      destinationSbf.append(HASH_DELIM).append(type);

      // Appended as returned; StringBuffer writes a null server as the text "null".
      attr1 = sqlDB.getDatabaseServer();
      destinationSbf.append(HASH_DELIM).append(attr1);

      // Falls back from database name to instance id to the default name. Unlike
      // getSQLContributorDestination, this keeps an empty name.
      attr2 = sqlDB.getDatabaseName();
      if (attr2 == null) {
        attr2 = sqlDB.getP4DbInstanceId();
      }
      if (attr2 == null) {
        attr2 = SQLDatabaseDefaults.DB_NAME.toString();
      }

      destinationSbf.append(HASH_DELIM).append(attr2);

      // The JDBC URL of the same database; a null URL is written as "null".
      attr3 = getConnectionString();
      destinationSbf.append(HASH_DELIM).append(attr3);

      // attr4 and attr5 stay empty, so with a database the string always ends in two delimiters.
      destinationSbf.append(HASH_DELIM).append(attr4);
      destinationSbf.append(HASH_DELIM).append(attr5);

      if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
        trace.log(
            TraceLevel.DEBUG,
            "Built SQLDestinationHashString: " + destinationSbf + " for SQLContributor with statement "
                + this.getSqlStatement().getStatement() +
                " and connection string = "
                + this.getConnectionString());
      }
    } else {
      if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
        trace.log(
            TraceLevel.DEBUG,
            "buildSQLDestinationHashString(): SQLDatabase was not found for SQLContributor with statement "
                + this.getSqlStatement().getStatement() +
                " and connection string = "
                + this.getConnectionString());
      }
    }
    // Lower-casing makes names that differ only in case produce the same string. Example layout:
    // "orders on host1|type|host1|orders|url||".
    return destinationSbf.toString().toLowerCase();
  }

  /**
   * Returns a string that identifies the destination of the SQL. This string is used for creating the SQL
   * destination hash.
   * 
   * @return sql destination string
   */
  public String getSQLContributorDestination() {

    // Used unchanged when no database is set.
    String destination = SQLDatabaseDefaults.DB_NAME_SERVER.toString();

    SQLDatabase sqlDb = getDatabase();

    if (sqlDb != null) {
      StringBuffer sb = new StringBuffer(32);

      String dbName = sqlDb.getDatabaseName();
      String dbServer = sqlDb.getDatabaseServer();

      if (dbName == null) {
        dbName = sqlDb.getP4DbInstanceId();
      }

      // A blank or whitespace-only name from either source is replaced by the default name.
      if (dbName == null || dbName.trim().length() == 0) {
        dbName = SQLDatabaseDefaults.DB_NAME.toString();
      }

      sb.append(dbName);

      // The server is added only when it is non-blank: name "orders" with server "db1" gives
      // "orders on db1", and with a blank server just "orders".
      if (dbServer != null && dbServer.trim().length() > 0) {
        sb.append(" on ").append(dbServer);
      }

      destination = sb.toString();
    } else if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      trace.log(TraceLevel.DEBUG, this,
        "SQLDatabase was null. Destination was defined as:" + destination);
    }

    return destination;
  }

  /**
   * A ClassNotFoundException is wrapped as the cause of a NoClassDefFoundError. That error, like
   * anything else thrown, is rethrown through throwAny without a checked declaration.
   */
  static Class loadClass(String className) {
    try {
      try {
        return Class.forName(className);
      } catch (final ClassNotFoundException e) {
        throw new NoClassDefFoundError().initCause(e);
      }
    } catch (final Throwable t) {
      throw throwAny(t);
    }
  }

  /**
   * The cast to T is erased at run time, so t is thrown as it is. The RuntimeException return type
   * only lets callers write "throw throwAny(t)".
   */
  private static <T extends Throwable> RuntimeException throwAny(Throwable t) throws T {
    throw (T) t;
  }

  static Class sqlContributorClass;
}
