/*
 * Collects the SQL contributors of one aggregation unit in two Hashtables: finished contributors
 * and statements still running. addContributor merges repeated statement and database pairs into
 * one entry, and registers each statement with the statement store returned by
 * PerformanceTree.getSQLs(). addSmartlinkContributorStart records a running statement, and
 * addSmartlinkContributor or removeInProcessContributor later drops it, so these calls come in
 * pairs with the same start time. removeNotTopNSqls trims the finished set to maxContributors and
 * folds the rest into a single summary entry. appendSmartlinkString and appendIndentedString write
 * the two maps out as delimited records and as XML.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import com.sydalia.javaperf.lib.smartlink.SmartlinkNode;
import com.sydalia.javaperf.lib.xml.XMLEncoder;
import com.sydalia.javaperf.sql.SQLDatabase;
import com.sydalia.javaperf.sql.SQLInfos;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.hash.ConsistentHashValue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class SQLContributors
    implements Serializable {

  private static final long serialVersionUID = 5011231989617974015L;

  /**
   * Keyed by SQLContributor.getHashCode(), except that addSmartlinkContributor puts the current
   * time before that hash.
   */
  private Hashtable contributors;

  /**
   * Keyed by start time followed by the contributor hash: start 1000 and hash "42AbC" give
   * "100042AbC". Each value has duration -1.
   */
  private Hashtable contributorsInProcess = new Hashtable();

  /**
   * Zero or a negative value turns trimming off in removeNotTopNSqls.
   */
  private int maxContributors;

  /**
   * Counts calls to removeInProcessContributor, whether or not an entry matched.
   */
  private int removedContributorsCount;

  private static final Trace trace = Trace
      .getInstance(SQLContributors.sqlContributorsClass == null
        ? (SQLContributors.sqlContributorsClass = loadClass("com.sydalia.javaperf.lib.aggregator.SQLContributors"))
        : SQLContributors.sqlContributorsClass);

  protected Hashtable getContributors() {
    return contributors;
  }

  public SQLContributors(int maxContributors) {
    initialize(maxContributors);
  }

  /**
   * Reuses and clears the existing Hashtable. The in-process map and the removed count are left as
   * they are.
   */
  public void initialize(int maxContributors) {
    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
      trace.log(TraceLevel.VERBOSE, "a new SQLContributors was initialized : maxContributors = "
          + maxContributors);
    }

    this.maxContributors = maxContributors;
    if (contributors == null) {
      contributors = new Hashtable();
    } else {
      contributors.clear();
    }
  }

  @SuppressWarnings( "boxing" )
  public void removeNotTopNSqls() {
    if (maxContributors > 0 && contributors.size() > maxContributors) {
      // The summary entry has no database, so its key is "0" followed by the hash of its statement
      // text.
      SQLStatement dummyStmt = new SQLStatement("Additional Sqls");
      SQLContributor dummy = new SQLContributor(null, dummyStmt, 0);
      // The constructor counts one invocation; setting 0 makes the summary count only the runs
      // folded into it.
      dummy.invocations = 0;

      final Object[] sqlArray = contributors.values().toArray();
      Arrays.sort(sqlArray, new SqlTimeComparator());
      // The first maxContributors entries in the comparator's order are kept. With a limit of 3
      // and 5 entries, the entries at indexes 3 and 4 are folded.
      for (int i = maxContributors; i < sqlArray.length; i++) {
        SQLContributor current = (SQLContributor) sqlArray[i];
        String hashcode = current.getSqlStatement().getBase64Hash();
        // The dropped statement is also removed from the shared statement store, not only from
        // this map.
        PerformanceTree.getSQLs().removeStatement(current.getDatabase(), hashcode);
        contributors.remove(current.getHashCode());
        dummy.addStatistics(current);
      }
      contributors.put(dummy.getHashCode(), dummy);
    }

  }

  /**
   * Removes SQLContributor that matches the SQL that is running currently with provided start time.
   * 
   * @param sqlInfos SQL and database of the running statement
   * @param startTime SQL start time
   */
  @SuppressWarnings( "boxing" )
  public void removeInProcessContributor(SQLInfos sqlInfos, long startTime) {
    // Builds a temporary contributor for the same database and statement to get the key
    // addSmartlinkContributorStart used; the -1 duration plays no part in that key.
    SQLStatements sqls = PerformanceTree.getSQLs();
    SQLDatabase sqlDatabase = sqlInfos.getDatabase();
    SQLStatement stmt = new SQLStatement(sqlInfos.getSql());
    sqls.removeStatement(sqlDatabase, stmt.getBase64Hash());
    SQLContributor newContributor = new SQLContributor(sqlDatabase, stmt, startTime, -1);
    contributorsInProcess
        .remove(new StringBuffer().append(startTime).append(newContributor.getHashCode()).toString());
    removedContributorsCount++;
  }

  public void addContributor(SQLContributor contrib) {
    // Overwrites any entry with the same key instead of merging into it.
    contributors.put(contrib.getHashCode(), contrib);
  }

  public void addContributor(SQLDatabase database, String statement, long duration, long invocations) {
    // The count is recorded with zero CPU time.
    addContributor(database, statement, duration, 0, invocations);
  }

  @SuppressWarnings( "boxing" )
  public void addContributor(SQLDatabase database, String statement, long duration, long cpuDuration,
      long invocations) {
    // A single measurement is its own maximum and minimum response.
    addContributor(database, statement, duration, cpuDuration, invocations, duration, duration);
  }

  private void addContributor(SQLDatabase database, String statement, long duration, long cpuDuration,
      long invocations, long maxResponse, long minResponse) {
    SQLStatements sqls = PerformanceTree.getSQLs();
    // The statement comes from the shared store, which takes a reference to it for this call.
    SQLStatement stmt = sqls.AddStatemnt(database, statement);
    SQLContributor newContributor =
        new SQLContributor(database, stmt, duration, cpuDuration, invocations);
    newContributor.setMaxResponse(maxResponse);
    newContributor.setMinResponse(minResponse);

    // An entry with the same database and statement absorbs the new figures.
    SQLContributor oldContributor = (SQLContributor) contributors.get(newContributor.getHashCode());
    if (oldContributor != null) {
      oldContributor.addStatistics(newContributor);

      // the existing contributor already references this statement
      stmt.removeReference();
    } else {
      // First occurrence: the new contributor becomes the entry, and keeps the store reference
      // taken above.
      contributors.put(newContributor.getHashCode(), newContributor);

      if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
        trace.log(TraceLevel.VERBOSE, "a new statement was added : hashCode = "
            + newContributor.getHashCode() +
            "statement:" + statement + " duration:" + duration + " invoc:" + invocations);
      }
    }
  }

  /**
   * Registers an SQL in process. Statements that are null or shorter than two characters are ignored.
   * 
   * @param sqlInfos SQL and database of the running statement
   * @param startTime SQL start time
   */
  @SuppressWarnings( "boxing" )
  public void addSmartlinkContributorStart(SQLInfos sqlInfos, long startTime) {

    String statement = sqlInfos.getSql();
    if (statement != null && statement.length() > 1) {
      SQLStatements sqls = PerformanceTree.getSQLs();
      SQLDatabase sqlDatabase = sqlInfos.getDatabase();
      SQLStatement stmt = sqls.AddStatemnt(sqlDatabase, statement);
      // The duration of -1 is a placeholder; appendSmartlinkString ends such entries at the end of
      // the interval.
      SQLContributor newContributor = new SQLContributor(sqlDatabase, stmt, startTime, -1);

      String hashCode = newContributor.getHashCode();
      contributorsInProcess.put(new StringBuffer().append(startTime).append(hashCode).toString(),
        newContributor);
    }
  }

  @SuppressWarnings( "boxing" )
  public void addSmartlinkContributor(SQLInfos sqlInfos, long startTime, long duration,
      long invocations) {
    String statement = sqlInfos.getSql();
    SQLStatements sqls = PerformanceTree.getSQLs();
    SQLDatabase sqlDatabase = sqlInfos.getDatabase();
    SQLStatement stmt = sqls.AddStatemnt(sqlDatabase, statement);
    // The start time is kept for placing the record in the interval. The invocations argument only
    // appears in the trace.
    SQLContributor newContributor = new SQLContributor(sqlDatabase, stmt, startTime, duration);

    // The current-time prefix keeps repeated runs of the same statement as separate entries,
    // unless two of them finish within the same millisecond.
    contributors.put(new StringBuffer().append(System.currentTimeMillis())
        .append(newContributor.getHashCode()).toString(), newContributor);
    // Finds the entry only when startTime and the statement and database match the earlier start
    // call.
    contributorsInProcess.remove(new StringBuffer().append(startTime)
        .append(newContributor.getHashCode()).toString());

    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
      trace.log(TraceLevel.VERBOSE, "a new statement was added : hashCode = "
          + newContributor.getHashCode() +
          "statement:" + statement + " duration:" + duration + " invoc:" + invocations);
    }
  }

  @SuppressWarnings( "boxing" )
  public void appendSmartlinkString(StringBuffer retVal, long offset, double startAggTime,
      double aggInterval, boolean debugMode) {
    SQLContributor contributor;
    double startTime;
    double endTime;
    // sql
    Iterator i = contributors.values().iterator();
    while (i.hasNext()) {
      contributor = (SQLContributor) i.next();
      // Times are converted to seconds from the start of the aggregation. With offset 0,
      // startAggTime 10000, a start of 12500 and a duration of 1500, the start is 2.5 and the end
      // is 4.0.
      startTime = ((contributor.getStartTime() + offset) - startAggTime) / 1000d;
      endTime = startTime + (contributor.duration / 1000d);

      // Included only if it ends after the interval starts, at or before aggInterval, and starts
      // before aggInterval.
      if (endTime > 0 && endTime <= aggInterval && startTime < aggInterval) {
        // invoked technology:
        retVal.append(SmartlinkNode.INVOKED_TECH_SEPERATOR);

        // start_resp:end_resp:
        retVal.append(AggregatorHelper.doubleToString(startTime))
            .append(SmartlinkNode.SEPERATOR);
        retVal.append(AggregatorHelper.doubleToString(endTime)).append(SmartlinkNode.SEPERATOR);

        // The instance id of the database is used as the destination when it is known.
        String destinationInstanceId = contributor.getP4DbInstanceId();
        // if destination IID is not present,
        // build IID using the jvm id as destination
        if (destinationInstanceId == null) {
          destinationInstanceId = ConfigurationManager.getInstance().getJvmId();
        }

        // -destinationIID~sqlHash~destinationHash
        retVal.append(SmartlinkNode.SEPARATOR_MINUS).append(destinationInstanceId)
            .append(SmartlinkNode.SEPARATOR_IID);
        // sql hash
        retVal.append('~').append(contributor.getSqlStatement().getBase64Hash());
        // destination hash
        retVal.append(SmartlinkNode.SEPARATOR_IID).append(
          TacBase64.TACConvertToBase64(Long.parseLong(calculateDestinationHash(contributor))));

        // :technology:remoteLogicalService:description
        retVal.append(SmartlinkNode.SEPERATOR).append("DB")
            .append(SmartlinkNode.SEPERATOR).append(SmartlinkNode.SEPERATOR);

        // debug mode also sends the statement text and the connection string
        if (debugMode) {
          retVal.append(SmartlinkNode.DEBUG_SEPERATOR);

          // Newlines and carriage returns become tabs so that the record stays on one line. In
          // debug mode the connection string must not be null.
          retVal.append(contributor.getSqlStatement().getStatement().replaceAll("\n|\r", "\t"));
          retVal.append(SmartlinkNode.DEBUG_SEPERATOR).append(
            contributor.getConnectionString().replaceAll("\n|\r", "\t"));
        }
      }
    }

    // incomplete sql
    Iterator i1 = contributorsInProcess.values().iterator();
    while (i1.hasNext()) {
      contributor = (SQLContributor) i1.next();

      // Running statements have no end, so any entry that starts at or before aggInterval is
      // included, even one that started before the window.
      startTime = ((contributor.getStartTime() + offset) - startAggTime) / 1000d;
      if (startTime <= aggInterval) {
        retVal.append(SmartlinkNode.INVOKED_TECH_SEPERATOR);

        // start_resp:end_resp:
        retVal.append(AggregatorHelper.doubleToString(startTime))
            .append(SmartlinkNode.SEPERATOR);
        // The interval end is reported as the end time of a running statement.
        retVal.append(AggregatorHelper.doubleToString(aggInterval))
            .append(SmartlinkNode.SEPERATOR);

        String destinationInstanceId = contributor.getP4DbInstanceId();
        // if destination IID is not present,
        // build IID using the jvm id as destination
        if (destinationInstanceId == null) {
          destinationInstanceId = ConfigurationManager.getInstance().getJvmId();
        }

        // -destinationIID~sqlHash~destinationHash
        retVal.append(SmartlinkNode.SEPARATOR_MINUS).append(destinationInstanceId)
            .append(SmartlinkNode.SEPARATOR_IID);
        // sql hash
        retVal.append('~').append(contributor.getSqlStatement().getBase64Hash());
        // destination hash
        retVal.append(SmartlinkNode.SEPARATOR_IID).append(
          TacBase64.TACConvertToBase64(Long.parseLong(calculateDestinationHash(contributor))));

        // :technology:remoteLogicalService:description
        retVal.append(SmartlinkNode.SEPERATOR).append("DB")
            .append(SmartlinkNode.SEPERATOR).append(SmartlinkNode.SEPERATOR);

        // debug mode also sends the statement text and the connection string
        if (debugMode) {
          retVal.append(SmartlinkNode.DEBUG_SEPERATOR);

          retVal.append(contributor.getSqlStatement().getStatement().replaceAll("\n|\r", "\t"));
          retVal.append(SmartlinkNode.DEBUG_SEPERATOR).append(
            contributor.getConnectionString().replaceAll("\n|\r", "\t"));

        }
      }
    }
  }

  /**
   * Calculates the consistent hash of the contributor's SQL destination hash string.
   * 
   * @param contributor the SQL contributor
   * @return the destination hash as a decimal string
   */
  private String calculateDestinationHash(SQLContributor contributor) {

    // Hashes the lower-cased destination string; appendSmartlinkString parses the decimal result
    // back to a long to encode it in Base64.
    String destinationHash = Long.toString(ConsistentHashValue.getHashValue(contributor
        .buildSQLDestinationHashString()));
    return destinationHash;
  }

  public void appendIndentedString(StringBuffer retVal, int indent) {
    SQLContributor contributor;
    // Collects each distinct database once, as judged by SQLDatabase equals and hashCode, for the
    // closing section.
    Set databases = new HashSet();

    Iterator i = contributors.values().iterator();
    while (i.hasNext()) {
      contributor = (SQLContributor) i.next();
      retVal.append("<sql_statement>");
      retVal.append("<response_time>");
      // Milliseconds to seconds: 1500 gives "1.5".
      retVal.append(Float.toString(((float) contributor.duration / 1000)));

      retVal.append("</response_time>");
      retVal.append("<invocations>");
      retVal.append(Long.toString(contributor.invocations));
      retVal.append("</invocations>");
      retVal.append("<hashCode>");
      // The numeric statement hash, unlike the Base64 hash used in keys.
      retVal.append(Long.toString((contributor.getSqlStatement().getHash())));
      retVal.append("</hashCode>");
      retVal.append("<sql><![CDATA[");
      retVal.append(contributor.getSqlStatement().getStatement());
      retVal.append("]]></sql>");
      SQLDatabase database = contributor.getDatabase();
      // Only databases with a JDBC URL are shown and collected.
      if (database != null && database.getJdbcUrl() != null) {
        retVal.append("<database>");
        retVal.append("<jdbc-url>").append(XMLEncoder.encode(database.getJdbcUrl())).append("</jdbc-url>");
        retVal.append("</database>");
        databases.add(database);
      }
      retVal.append("</sql_statement>");
    }

    // Each collected database is written once, with product name, server and name added only when
    // they are set.
    if (!databases.isEmpty()) {
      Iterator databaseIterator = databases.iterator();
      retVal.append("<databases>");
      {
        while (databaseIterator.hasNext()) {
          SQLDatabase database = (SQLDatabase) databaseIterator.next();
          retVal.append("<database>");
          {
            retVal.append("<jdbc-url>").append(XMLEncoder.encode(database.getJdbcUrl())).append("</jdbc-url>");
            if (database.getProductName() != null) {
              retVal.append("<product-name>").append(XMLEncoder.encode(database.getProductName())).append(
                "</product-name>");
            }
            if (database.getDatabaseServer() != null) {
              retVal.append("<database-server>").append(XMLEncoder.encode(database.getDatabaseServer())).append(
                "</database-server>");
            }
            if (database.getDatabaseName() != null) {
              retVal.append("<database-name>").append(XMLEncoder.encode(database.getDatabaseName())).append(
                "</database-name>");
            }
          }
          retVal.append("</database>");
        }
      }
      retVal.append("</databases>");
    }
  }

  public Iterator iterator() {
    // Covers finished contributors only, not running ones.
    return contributors.values().iterator();
  }

  public boolean isEmpty() {
    // True only when both the finished and the in-process maps are empty.
    return contributors.size() + contributorsInProcess.size() == 0;
  }

  public int getRemovedContributorsCount() {
    return removedContributorsCount;
  }

  public int getContributorCount() {
    return contributors.size();
  }

  public String toString() {
    StringBuffer resultSbf = new StringBuffer("");
    appendIndentedString(resultSbf, 0);
    return resultSbf.toString();
  }

  public void addContrbutors(SQLContributors sqlContributors) {
    Iterator itr = sqlContributors.iterator();

    while (itr.hasNext()) {
      SQLContributor cur = (SQLContributor) itr.next();

      // Goes through the merging addContributor so that the other collection's maximum and minimum
      // are kept and same-key entries add up; CPU time is passed as 0.
      addContributor(cur.getDatabase(), cur.getStatement(), cur.getDuration(), 0, cur.getInvocations(),
          cur.getMaxResponse(), cur.getMinResponse());
    }
  }

  protected int getMaxContributors() {
    return maxContributors;
  }

  /**
   * Same pattern as SQLContributor.loadClass: a missing class is turned into a
   * NoClassDefFoundError and rethrown through throwAny.
   */
  static Class loadClass(String className) {
    try {
      try {
        return Class.forName(className);
      } catch (final ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    } catch (final Throwable t) {
      throw throwAny(t);
    }
  }

  private static <T extends Throwable> RuntimeException throwAny(Throwable t) throws T {
    // Erasure makes the cast a no-op, so any Throwable is rethrown without a checked declaration.
    throw (T) t;
  }

  static Class sqlContributorsClass;
}
