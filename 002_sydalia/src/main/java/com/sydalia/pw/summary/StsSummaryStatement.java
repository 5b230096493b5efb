package com.sydalia.pw.summary;

import com.sydalia.shared.dbms.nrt.loader.StsLoaderPW;
import com.sydalia.shared.dbms.nrt.loader.StsLoaderStatisticPW;
import com.sydalia.shared.ddml.DdmlFilesReader;
import com.sydalia.shared.ddml.columns.Column;
import com.sydalia.shared.ddml.columns.StatisticableColumn;
import com.sydalia.shared.ddml.tables.StatisticsTable;
import com.sydalia.shared.ddml.tables.Table;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

/**
 * Handles various statements related to sts summaries found in the ddml files
 * 
 * We handle tree statements in two different ways. For MSSQL, the WITH clause
 * comes first and the "Insert into" follows it. For other databases we do an
 * "Insert into ... with ... select".
 */

public class StsSummaryStatement {
    private final Logger m_logger = LogService.loadLogger("com.sydalia.pw.summary", null, "PW", "PWFP", null, null,
            false, null, null);
    private static DdmlFilesReader m_ddml = null;
    private static final String SMARTLINK_TECHNOLOGY = "TC"; // get all TC
                                                             // technologies
                                                             // data.
    private static HashMap<String, HashSet<String>> m_allSnapshotsDefs = null; // all
                                                                               // snapshots
                                                                               // (partial
                                                                               // and
                                                                               // full)

    private final TreeMap<String, String> m_snapshotsMap; // map of snapshot
                                                          // table name to text
    private final String m_tableName; // Table name
    private String m_statementText; // INSERT SELECT statement
    private String m_copyText = null; // INSERT SELECT from the temp table into
                                      // the real table
    private boolean m_hasSnapshots = false; // true if table has snapshots
    private String m_createTempTableText = null; // CREATE Statement for holding
                                                 // summary statement
    private int m_topN = -1; // value or -1 for No Rank
    private String m_technology = null; // technolgy value. (Unified for
                                        // SmartLink)
    private static String DATETIME = "DATETIME";
    private static String INTEGER = "INTEGER";

    /**
     * All SQL text is built here, at construction; the getters only return the stored strings and
     * never rebuild them.
     */
    public StsSummaryStatement(String tableName) throws PssInternalException {
        m_snapshotsMap = new TreeMap<String, String>();
        m_tableName = tableName;
        generate();
    }

    private void generate() throws PssInternalException {

        // Summary table names end in one character that is swapped for "T" to name the target
        // table; "PW_X_S" becomes "PW_X_T". An empty table name makes substring throw.
        String intoTabName = new StringBuffer().append(m_tableName.substring(0, m_tableName.length() - 1)).append("T").toString();
        // Both lookups read the static map built by init(), so init() must run before any instance
        // is created or this throws a NullPointerException.
        HashSet<String> sSnapshots = m_allSnapshotsDefs.get(m_tableName);
        HashSet<String> tSnapshots = m_allSnapshotsDefs.get(intoTabName);
        // text for the table
        if (sSnapshots == null && tSnapshots == null) {
            // No Snapshots
            m_statementText = generateSummaryText(m_tableName, false);
        } else {
            // a table w/snapshots, first create the text for copying data from
            // the temp table into real table
            m_hasSnapshots = true;
            // With snapshots, the summary rows land in the temp table first so the same rows can
            // feed both the real _T table and every snapshot.
            m_statementText = generateSummaryText(m_tableName, true); // _S
                                                                      // table
                                                                      // text
                                                                      // for
                                                                      // inserting
                                                                      // into a
                                                                      // temp
                                                                      // table
            m_copyText = generateCopyText(intoTabName);
            m_createTempTableText = generateCreateTempTableText(intoTabName);
            // Snapshots defined on the _T table read from the temp table, which holds the same
            // rows the _T table is about to receive.
            if (tSnapshots != null) {
                for (String snapshotTabName : tSnapshots) {
                    // The TreeMap keeps snapshot names sorted, so getSnapshotTableNames() returns
                    // them in a stable alphabetical order.
                    m_snapshotsMap.put(snapshotTabName, generateSnapshotText(snapshotTabName, intoTabName));
                }
            }
            // Snapshots sourced from this summary table are renamed to their own _T form, both as
            // the map key and as the insert target.
            if (sSnapshots != null) {
                // add the table itself to the list of snapshots, since it must
                // be pump over too!
                for (String snapshotTabName : sSnapshots) {
                    String intoSnapshotTabName = new StringBuffer().append(snapshotTabName.substring(0, snapshotTabName.length() - 1)).append("T")
                            .toString();
                    m_snapshotsMap.put(intoSnapshotTabName, generateSnapshotText(intoSnapshotTabName, intoTabName));
                }
            }
        }
    }

    /**
     * Builds "INSERT INTO snapshot (cols) SELECT sources FROM source", where every reference to
     * the _T table in the source is pointed at the temp table instead.
     */
    private String generateSnapshotText(String snapshotTabName, String intoTabName) throws PssInternalException {

        StringBuffer sb = new StringBuffer("INSERT INTO ");
        sb.append(snapshotTabName);
        sb.append(" (");
        StatisticsTable tabDef = (StatisticsTable) m_ddml.getTable(snapshotTabName, true);
        sb.append(getColumnList(tabDef));
        sb.append(") SELECT ");
        sb.append(getSnapshotSelectList(tabDef));
        sb.append(" FROM ");

        // Replacing water table's snapshot source to select from tmp table
        // insted of the PW table
        sb.append(net.sourceforge.retroweaver.runtime.java.lang.String_.replace(tabDef.getSource(), intoTabName, StsLoaderStatisticPW.getTempTableName(intoTabName)));

        // add condition for sts, if relevant
        if (tabDef.getJoin() != null || tabDef.getWhereClause() != null) {
            // "1=1" lets the join and the where clause each be added with a leading " AND "
            // whether or not the other one is present.
            sb.append(" WHERE 1=1");
            if (tabDef.getJoin() != null) {
                sb.append(" AND ");
                sb.append(tabDef.getJoin());
            }
            if (tabDef.getWhereClause() != null) {
                sb.append(" AND ");
                sb.append(tabDef.getWhereClause());
            }
        }
        // The GROUP BY text is appended as given, so every snapshot table definition must supply
        // one or the SQL ends in "GROUP BY null".
        sb.append(" GROUP BY ");
        sb.append(tabDef.getGroupBy());
        // add having clause if needed
        if (tabDef.getHavingClause() != null) {
            sb.append(" HAVING ");
            // Replace the "" TempTableName holder in the having clause with the
            // actual temp table name.
            sb.append(net.sourceforge.retroweaver.runtime.java.lang.String_.replace(tabDef.getHavingClause(), "\" + getTempTableName() + \"", StsLoaderStatisticPW
                    .getTempTableName(intoTabName)));
        }
        m_logger.fine(new StringBuffer().append("Sts Summary generateSnapshotText: ").append(sb).toString());
        return (sb.toString());
    }

    /**
     * Copies every column from the temp table into the real _T table, using the same column list
     * on both sides so positions match.
     */
    private String generateCopyText(String intoTabName) throws PssInternalException {

        StringBuffer sb = new StringBuffer("INSERT INTO ");
        sb.append(intoTabName); // use real _T table
        sb.append(" (");
        StatisticsTable tabDef = (StatisticsTable) m_ddml.getTable(intoTabName, true);
        sb.append(getColumnList(tabDef));
        sb.append(") SELECT ");
        sb.append(getColumnList(tabDef));
        sb.append(" FROM ");
        sb.append(StsLoaderStatisticPW.getTempTableName(intoTabName));
        m_logger.fine(new StringBuffer().append("Sts Summary generateCopyText: ").append(sb).toString());
        return (sb.toString());
    }

    /**
     * Chooses one of four SELECT shapes: no rank, plain rank, tree rank by predicate, or tree rank
     * by a supplied query. The target is the temp table only when snapshots exist.
     */
    private String generateSummaryText(String fromTabName, boolean isIntoTemp) throws PssInternalException {

        String intoTabName = new StringBuffer().append(fromTabName.substring(0, fromTabName.length() - 1)).append("T").toString();
        StringBuffer sb = new StringBuffer("INSERT INTO ");

        if (isIntoTemp) {
            sb.append(StsLoaderStatisticPW.getTempTableName(intoTabName));
        } else {
            sb.append(intoTabName); // use real _T table
        }

        sb.append(" (");
        StatisticsTable tabDef = (StatisticsTable) m_ddml.getTable(fromTabName, true);
        String shortcut = tabDef.getShortcut();
        sb.append(getColumnList(tabDef));
        sb.append(") ");
        String rankBy = tabDef.getSummaryRank();
        // Only the first two characters of the shortcut name the technology, so the shortcut must
        // be at least two characters long.
        m_technology = shortcut.substring(0, 2); // technology's shortcut
                                                 // (can't hold all the object
                                                 // context just the first part
                                                 // of the context)
        m_technology = handleSmartlinkTechnology(m_technology);

        // The top-N value is looked up per technology; -1 turns ranking off even when the table
        // defines a rank column.
        m_topN = Summary.getTopNvalue(m_technology, net.sourceforge.retroweaver.runtime.java.lang.Integer_.valueOf(0), "D");

        if (rankBy != null && m_topN > 0) {
            // Use rank only if:
            // 1. If need to be ranked
            // 2. If top n number > 0 we do only positive ranks...
            String rankTreeColumns = tabDef.getRankTreeColumns();
            String rankTreePredicate = tabDef.getRankTreePredicate();
            String rankTreeQuery = tabDef.getRankTreeQuery();

            if (rankTreeQuery != null) {
                // A tree query takes precedence over the columns-and-predicate form when both are
                // defined.
                return getSelectTextWithTreeQueryRank(sb, tabDef, rankBy, rankTreeColumns, rankTreeQuery);
            } else if (rankTreeColumns != null && rankTreePredicate != null) {
                return getSelectTextWithTreeRank(sb, tabDef, rankBy, rankTreeColumns, rankTreePredicate);
            } else {                
                return getSelectTextWithRank(sb, tabDef, rankBy);
            }         
        } else {
            return getSelectTextNoRank(sb, tabDef);
        }
    }

    /**
     * Maps "TP", in any case, to the shared "TC" technology; every other value is returned
     * unchanged.
     */
    public static String handleSmartlinkTechnology(String technology) {
        if (technology.equalsIgnoreCase("TP")) {
            technology = SMARTLINK_TECHNOLOGY;
        }
        return technology;
    }

    /**
     * The five "?" markers bind, in order, the instance id, the slice range from/to and the
     * received range from/to.
     */
    private String getSelectTextNoRank(StringBuffer sb, StatisticsTable tabDef) {
        sb.append(" SELECT ");
        sb.append(getSelectList(tabDef, null, -1));
        sb.append(" FROM ");
        sb.append(tabDef.getName());
        sb.append(" {pss dbms_specific(mssql, 9, WITH (NOLOCK))} ");
        sb.append(" WHERE ");
        sb.append(tabDef.getInstanceColumnName());
        sb.append(" = ? AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_TIMESTAMP BETWEEN ? AND ? AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_RECIEVED_TIMESTAMP BETWEEN ? AND ? GROUP BY ");
        sb.append(getGroupByClause(tabDef, -1));
        return sb.toString();
    }

    /**
     * On MSSQL the WITH clause must come before INSERT, so the INSERT text saved here is moved
     * after the CTEs. Other databases keep INSERT first and put WITH after it.
     */
    private String getSelectTextWithTreeQueryRank(StringBuffer sb, StatisticsTable tabDef, String rankBy, String rankTreeColumns, String rankTreeQuery) {
        
        // Save the created SQL of the main select.
        String insertText = sb.toString();
                        
        if (StsLoaderPW.getPwDbmsType().equals("mssql")) {
            sb = new StringBuffer();
        }
        
        // The binds are wrapped in a BIND_VARS row so each value is bound once by position, in the
        // same five-parameter order as the other shapes.
        sb.append(" WITH BIND_VARS AS (SELECT ");
        sb.append(getBindVarCast(INTEGER)).append(" CONTEXT_ID, ");
        sb.append(getBindVarCast(DATETIME)).append(" FROM_SLICE, ");
        sb.append(getBindVarCast(DATETIME)).append(" TILL_SLICE, ");
        sb.append(getBindVarCast(DATETIME)).append(" FROM_RCVED, "); 
        sb.append(getBindVarCast(DATETIME)).append(" TILL_RCVED {pss from_dual()}");
        sb.append("), AGGREGATED AS (SELECT ");
        sb.append(getSelectList(tabDef, null, -1));
        sb.append(" FROM BIND_VARS BV, ");
        sb.append(tabDef.getName());
        sb.append(" {pss dbms_specific(mssql, 9, WITH (NOLOCK))} ");
        sb.append(" WHERE ");
        sb.append(tabDef.getInstanceColumnName());
        sb.append(" = BV.CONTEXT_ID AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_TIMESTAMP BETWEEN BV.FROM_SLICE AND BV.TILL_SLICE AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_RECIEVED_TIMESTAMP BETWEEN BV.FROM_RCVED AND BV.TILL_RCVED GROUP BY ");
        sb.append(getGroupByClause(tabDef, -1));
        sb.append("), TREE_ROOTS AS (");        
        sb.append(rankTreeQuery);
        sb.append("), RANKED_TREE_ROOTS AS (SELECT ");
        sb.append(rankTreeColumns);
        sb.append(", RANK() OVER (ORDER BY ");
        sb.append(rankBy);
        sb.append(" DESC) TOP_N_RANK  FROM TREE_ROOTS GROUP BY ");
        sb.append(rankTreeColumns);
        sb.append(") ");
        
        // Add the main select SQL saved earlier.
        if (StsLoaderPW.getPwDbmsType().equals("mssql")) {
            sb.append(insertText);
        }
        
        // Keeps rows whose tree root ranks below m_topN; with a top N of 10, ranks 1 through 9 are
        // kept. Ties share a rank, so more roots can pass.
        sb.append(" SELECT AGG.* FROM AGGREGATED AGG, RANKED_TREE_ROOTS RTR WHERE TOP_N_RANK < ");
        sb.append(String.valueOf(m_topN));

        // The tree columns are split on "," with no trimming, so they must be listed without
        // spaces to form valid "AGG.col = RTR.col" terms.
        for (String colName : rankTreeColumns.split(",")) {
            sb.append(" AND AGG.").append(colName).append(" = RTR.").append(colName);
        }

        return sb.toString();

    }

    /**
     * This has the same statement order rules as the tree-query form, but ranks roots straight
     * from AGGREGATED filtered by the predicate, and uses plain "?" binds.
     */
    private String getSelectTextWithTreeRank(StringBuffer sb, StatisticsTable tabDef, String rankBy, String rankTreeColumns, String rankTreePredicate) {

        
        String insertText = sb.toString();
        if (StsLoaderPW.getPwDbmsType().equals("mssql")) {
            sb = new StringBuffer();
        }
        sb.append(" WITH AGGREGATED AS (SELECT ");
        sb.append(getSelectList(tabDef, null, -1));
        sb.append(" FROM ");
        sb.append(tabDef.getName());
        sb.append(" {pss dbms_specific(mssql, 9, WITH (NOLOCK))} ");
        sb.append(" WHERE ");
        sb.append(tabDef.getInstanceColumnName());
        sb.append(" = ? AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_TIMESTAMP BETWEEN ? AND ? AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_RECIEVED_TIMESTAMP BETWEEN ? AND ? GROUP BY ");
        sb.append(getGroupByClause(tabDef, -1));
        sb.append("), RANKED_TREE_ROOTS AS (SELECT ");
        sb.append(rankTreeColumns);
        sb.append(", RANK() OVER (ORDER BY ");
        sb.append(rankBy);
        sb.append(" DESC) TOP_N_RANK  FROM AGGREGATED WHERE ");
        sb.append(rankTreePredicate);
        sb.append(" GROUP BY ");
        sb.append(rankTreeColumns);
        sb.append(") ");
        if (StsLoaderPW.getPwDbmsType().equals("mssql")) {
            sb.append(insertText);
        }
        sb.append(" SELECT AGG.* FROM AGGREGATED AGG, RANKED_TREE_ROOTS RTR WHERE TOP_N_RANK < ");
        sb.append(String.valueOf(m_topN));

        for (String colName : rankTreeColumns.split(",")) {
            sb.append(" AND AGG.").append(colName).append(" = RTR.").append(colName);
        }

        return sb.toString();
    }

    /**
     * The inner select aggregates the rows and adds TOP_N_RANK. The outer select collapses rows
     * ranked at or beyond topN into one row of I3OTHER values, or 0 where none is given.
     */
    private String getSelectTextWithRank(StringBuffer sb, StatisticsTable tabDef, String rankBy) {
        sb.append(" SELECT ");
        sb.append(getSelectList(tabDef, null, m_topN));
        sb.append(" FROM (SELECT ");
        // Must do getSelectList twice: once at the top of the statement and
        // once at the subselect.
        sb.append(getSelectList(tabDef, rankBy, -1));
        sb.append(" FROM ");
        sb.append(tabDef.getName());
        sb.append(" {pss dbms_specific(mssql, 9, WITH (NOLOCK))} ");
        sb.append(" WHERE ");
        sb.append(tabDef.getInstanceColumnName());
        sb.append(" = ? AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_TIMESTAMP BETWEEN ? AND ? AND ");
        sb.append(tabDef.getShortcut());
        sb.append("_RECIEVED_TIMESTAMP BETWEEN ? AND ? GROUP BY ");
        sb.append(getGroupByClause(tabDef, -1));
        sb.append(") RN GROUP BY ");
        sb.append(getGroupByClause(tabDef, m_topN));
        return sb.toString();
    }

    /**
     * Returns null on Oracle. Callers must not run it there, though the copy and summary texts
     * still name the temp table.
     */
    private String generateCreateTempTableText(String tableName) throws PssInternalException {

        if (StsLoaderPW.getPwDbmsType().equals("oracle")) {
            // No temporary table is created for Oracle.
            return (null);
        }

        StringBuffer sb = new StringBuffer("CREATE TABLE ");
        sb.append(StsLoaderStatisticPW.getTempTableName(tableName));
        sb.append(" (");
        StatisticsTable tabDef = (StatisticsTable) m_ddml.getTable(tableName, true);
        // Column types and defaults are always taken in their MSSQL form, whatever the actual
        // database is.
        for (Column colDef : tabDef.getColumns()) {
            sb.append(colDef.getName());
            sb.append(" ");
            sb.append(colDef.getDBMSSpecificDataType("mssql", null));
            sb.append(" ");
            sb.append(colDef.getDBMSSpecificDefault("mssql", null));
            sb.append(", ");
        }

        // drop the last "," and close the column list
        sb.deleteCharAt(sb.length() - 2);
        sb.append(")");
        return (sb.toString());
    }

    private StringBuffer getColumnList(StatisticsTable tabDef) {
        StringBuffer sb = new StringBuffer();
        int colCount = tabDef.getColumnsNumber();
        for (int i = 0; i < colCount; ++i) {
            StatisticableColumn colDef = (StatisticableColumn) tabDef.getColumn(i);
            String columnName = colDef.getName();
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(columnName);
        }
        return (sb);
    }

    /**
     * rankBy adds a leading TOP_N_RANK column. A topN of -1 means no ranking, and only then is the
     * timestamp bucketed by date_group.
     */
    private StringBuffer getSelectList(StatisticsTable tabDef, String rankBy, int topN) {
        StringBuffer sb = new StringBuffer();
        int colCount = tabDef.getColumnsNumber();

        if (rankBy != null) {
            sb.append("RANK() OVER (ORDER BY ");
            sb.append(rankBy);
            sb.append(" DESC) TOP_N_RANK, ");
        }

        String shortcut = tabDef.getShortcut();

        // Types to aggregate
        String aggrFunctions = "SUM,MIN,MAX,AVG";

        for (int i = 0; i < colCount; ++i) {

            Column colDef = tabDef.getColumn(i);
            String columnName = colDef.getName(); // use "name" not "getSource"
                                                  // since "rank" queries use
                                                  // the "name" of columns
                                                  // twice in the same SQL and
                                                  // using the "source" would be
                                                  // a syntax error

            if (i > 0) {
                sb.append(", ");
            }
            // Handle aggregation
            String colType = ((StatisticableColumn) colDef).getType();

            // When ranking, the timestamp gets no wrapper, so it is emitted as the bare column
            // name and grouped as is.
            if (columnName.equals(new StringBuffer().append(shortcut).append("_TIMESTAMP").toString())) {
                // Only if no ranking (topN = -1), truncate by hour and put the
                // time range.
                // If we use rank SQL text this is not valid so don't do it!
                if (topN == -1) {
                    sb.append(new StringBuffer().append("{pss date_group(").append(columnName).append(",S,T)} ").toString());
                }
            } else if (columnName.equals(new StringBuffer().append(shortcut).append("_RECIEVED_TIMESTAMP").toString())) {
                // The received timestamp is replaced by the current time on the DBMS, not carried
                // over from the source rows.
                sb.append("{pss getdate()} ");
            } else if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(aggrFunctions, colType)) {
                sb.append(new StringBuffer().append(colType).append("(").append(columnName).append(") ").toString());
            }
            // Handle non-aggregational OTHER function
            else if (colType.equals("OTHER")) {
                // OTHER columns take MAX so they stay valid in the aggregate without being listed
                // in GROUP BY.
                sb.append(new StringBuffer().append("MAX(").append(columnName).append(") ").toString());
            }
            // If no topN value do not evaluate ranking
            else if (topN > 0) {
                // The group id and instance columns are never folded into the "other" bucket, so
                // collapsed rows keep their identity.
                if (columnName.equals(new StringBuffer().append(shortcut).append("_PWHG_ID").toString())
                        || columnName.equals(tabDef.getInstanceColumnName())) {
                    // do nothing, don't put special code for rank
                } else {
                    // put CASE statement for rank
                    sb.append("CASE WHEN TOP_N_RANK < ");
                    sb.append(topN);
                    sb.append(" THEN ");
                    sb.append(columnName);
                    sb.append(" ELSE ");

                    // get the "I3OTHER" value, oetherwise "0"
                    String i3other = colDef.getI3other();
                    if (i3other == null) {
                        sb.append("0");
                    } else {
                        sb.append(i3other);
                    }
                    sb.append(" END ");
                }
            }

            // Each expression is aliased to the column name, so outer queries and copies can use
            // plain names.
            sb.append(columnName);
        }
        return (sb);
    }

    private StringBuffer getSnapshotSelectList(StatisticsTable tabDef) {
        StringBuffer sb = new StringBuffer();
        int colCount = tabDef.getColumnsNumber();

        for (int i = 0; i < colCount; ++i) {
            if (i > 0) {
                sb.append(", ");
            }
            Column col = tabDef.getColumn(i);
            sb.append(col.getSource());
        }

        return (sb);
    }

    /**
     * Must list exactly the non-aggregated select expressions, matching getSelectList for the same
     * topN, or the database rejects the GROUP BY.
     */
    private StringBuffer getGroupByClause(StatisticsTable tabDef, int topN) {
        StringBuffer sb = new StringBuffer();
        int colCount = tabDef.getColumnsNumber();
        String shortcut = tabDef.getShortcut();
        // OTHER is included here because its MAX() wrapping means it must stay out of GROUP BY.
        String aggrFunctions = "SUM,MIN,MAX,AVG,OTHER";
        boolean isFirst = true;

        for (int i = 0; i < colCount; ++i) {
            Column colDef = tabDef.getColumn(i);
            String columnName = colDef.getName(); // use "name" not "getSource"
                                                  // since "rank" queries use
                                                  // the "name" of columns
                                                  // twice in the same SQL

            String colType = ((StatisticableColumn) colDef).getType();
            // Do Not add aggregated calculated columns (nor _RECIEVED)
            // since they are part of the aggregated SQL not the Group By
            // Other is treated exactly as aggregated in this context.
            if (net.sourceforge.retroweaver.runtime.java.lang.String_.contains(aggrFunctions, colType) ||
                    columnName.equals(new StringBuffer().append(shortcut).append("_RECIEVED_TIMESTAMP").toString())) {
                continue;
            } // if

            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(", ");
            }

            if (columnName.equals(new StringBuffer().append(shortcut).append("_TIMESTAMP").toString())) {
                // Only if no ranking (topN = -1), truncate by hour
                // If we use rank SQL text this is not valid so don't do it!
                if (topN == -1) {
                    sb.append(new StringBuffer().append("{pss date_group(").append(columnName).append(",S,T)}").toString());
                } else {
                    // otherwise, use the columnName as is.
                    sb.append(columnName);
                }
            } else if (topN != -1 && !columnName.equals(new StringBuffer().append(shortcut).append("_PWHG_ID").toString())
                    && !columnName.equals(tabDef.getInstanceColumnName())) {

                // put CASE statement for rank
                sb.append("CASE WHEN TOP_N_RANK < ");
                sb.append(topN);
                sb.append(" THEN ");
                sb.append(columnName);
                sb.append(" ELSE ");

                // get the "I3OTHER" value, oetherwise "0"
                String i3other = colDef.getI3other();
                if (i3other == null) {
                    sb.append("0");
                } else {
                    sb.append(i3other);
                }
                sb.append(" END ");
            } else {
                sb.append(columnName);
            }
        }
        return (sb);
    }

    public String getStatementText() {
        return (m_statementText);
    }

    public String getCopyStatementText() {
        // for constructor of text when we run on a table with snapshots, we
        // first pump data from
        // the temporary table into the real table, and then in this case, copy
        // data from the
        // temporary table into the snapshots
        return (m_copyText);
    }

    public boolean hasSnapshots() {
        return (m_hasSnapshots);
    }

    public Collection<String> getSnapshotTableNames() {
        return (m_snapshotsMap.keySet());
    }

    public String getSnapshotStatementText(String snapshotTableName) {
        return (m_snapshotsMap.get(snapshotTableName));
    }

    public String getCreateTempTableText() {
        return (m_createTempTableText);
    }

    public String toString() {
        return (new StringBuffer().append("Table = ").append(m_tableName).append("  Tech = ").append(m_technology).append("  Top N = ").append(m_topN).append(
                "\nSnapshot Count = ").append(m_snapshotsMap.size()).append("\nSummary Text = ").append(m_statementText).append("\nCopy Text = ").append(
                m_copyText).append("\nCreate Temp Text = ").append(m_createTempTableText).append("\nSnapshot Tabs: ").append(m_snapshotsMap.keySet()).append(
                "\nSnapshot Texts: ").append(m_snapshotsMap.values()).toString());
    }

    /**
     * Builds a map from each statistics or environment source table to the summary tables fed from
     * it. A table whose source lists several tables is entered under each of them. This must run
     * before any instance is constructed.
     */
    public static void init() throws PssInternalException {
        m_ddml = DdmlFilesReader.getInstance("pw");
        m_allSnapshotsDefs = new HashMap<String, HashSet<String>>(100);
        // iterating over all statistics tables
        for (Table table : m_ddml.getAllTablesIncludingSummaryTables(false).values()) {

            String source = table.getSource();
            if (source == null) {
                continue;
            }

            // Source names are split on "," and looked up without trimming, so the names need no
            // spaces around the commas.
            String[] sources = source.split(",");

            for (String sourceTabName : sources) {

                Table sourceTable = m_ddml.getTable(sourceTabName, false);
                // Sources that are unknown, or are not STATISTICS or ENVIRONMENT tables, are
                // skipped.
                if (sourceTable == null || !(sourceTable.getTableType().equals("STATISTICS") || sourceTable.getTableType().equals("ENVIRONMENT"))) {
                    continue;
                }
                // keep sourceTabName as is (and not remove the S at end), as
                // the value have to be one
                // of the values we iterate for the pump task
                HashSet<String> snapshotsSet = m_allSnapshotsDefs.get(sourceTabName);
                if (snapshotsSet == null) {
                    snapshotsSet = new HashSet<String>(20);
                    m_allSnapshotsDefs.put(sourceTabName, snapshotsSet);
                }
                snapshotsSet.add(table.getName());
            }
        }
    } // init

    public int getTopN() {
        return m_topN;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(new StringBuffer().append("StsSummaryStatement Starting ...").append(new Date()).toString());
        System.out.println(StsSummaryStatementsManager.getSummaryStatement("PW_WWTR_TREE_ROOT_S"));
        System.out.println(new StringBuffer().append("StsSummaryStatement Ending ...").append(new Date()).toString());
    }

    /**
     * MSSQL takes the type name as given; other databases map DATETIME to DATE and anything else
     * to NUMBER(9).
     */
    private static String getBindVarCast(String dataType) {

        if (StsLoaderPW.getPwDbmsType().equals("mssql")) {
            return new StringBuffer().append("CAST(? AS ").append(dataType).append(")").toString();
        } else {
            if (dataType.equalsIgnoreCase(DATETIME)) {
                return "CAST(? AS DATE)";
            } else {
                return "CAST(? AS NUMBER(9))";
            }
        }
    }

}
