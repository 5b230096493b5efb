package com.sydalia.javaperf.util.sql;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringUtilities;

import java.util.Iterator;
import java.util.List;

/**
 *
 * Helper to perform additional manipulation of SQL to be executed.
 *
 */
public class SQLHelper {
    private static final Trace trace  = Trace.getInstance(SQLHelper.class);

    /**
     * SQL phrase which will define the position of the contents of the IN clause in the SQL statement.
     */
    private static final String RESOURCE_IN_CLAUSE = "IN ?";
    /** Length of the placeholder String above. */
    private static final int RESOURCE_IN_CLAUSE_LENGTH = RESOURCE_IN_CLAUSE.length();

    private static final String IN_CLAUSE_OPENING = " IN (";

    private static final String IN_CLAUSE_CLOSING = ") ";

    /**
     * Inserts " AND column IN (values) " before the first of GROUP BY / ORDER BY, or at the end.
     * Example: "select * from t where a=1 order by b" with column "c" and list [1, "x"] gives
     * "select * from t where a=1 AND c IN (1, 'x') order by b".
     */
    public static String addSQLInClause(final String sql, final String columnForInClause, final List inList) {
        if(sql == null) {
            trace.log(TraceLevel.WARNING, "addSQLInClause called with a null sql; returning null");
            return null;
        }

        // An empty list returns the input unchanged rather than producing "IN ()", which most
        // databases reject.
        if(inList == null || inList.size() == 0) {
            trace.log(TraceLevel.WARNING, "addSQLInClause called with a null or empty inList, returning original sql");
            return sql;
        }

        if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "Figuring out where to split sql stmt: " + sql);
        }

        StringBuffer result = new StringBuffer();
        String tailingSql = "";

        // If finding what index to split the sql on, need to examine the sql
        // to see if GROUP BY or ORDER BY or both exist.  If they do, split
        // The results at whichever comes first.  Or just split at whichever
        // exists if only one exists.  If neither exists, just tack on the IN
        // CLAUSE to the end of the sql.
        String lowerCaseSql = StringUtilities.lower(sql);
        // Only occurrences outside parentheses are considered, so an "order by" or "group by" inside
        // a subquery or window function is skipped, and the text "group by" inside a string literal
        // or column name also counts as a match.
        int orderByIndex = lastIndexOfAtTopLevel(lowerCaseSql, "order by");
        int groupByIndex = lastIndexOfAtTopLevel(lowerCaseSql, "group by");

        int indexToSplitSqlAt = -1; // Default to not split at all.

        if(orderByIndex < 0 && groupByIndex < 0) {
            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "No order by or group by found, just append IN clause to end of existing SQL...");
            }

            result.append(sql);
        } else {
            // With both present the earlier one wins, so "GROUP BY a ORDER BY b" is split before
            // GROUP BY and the IN clause lands in the WHERE part; with only one present, max picks
            // it because the other is -1.
            if(orderByIndex >= 0 && groupByIndex >= 0) {
                indexToSplitSqlAt = Math.min(orderByIndex, groupByIndex);
            } else {
                indexToSplitSqlAt = Math.max(orderByIndex, groupByIndex);
            }

            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Splitting sql at index " + indexToSplitSqlAt);
            }

            String sql1 = sql.substring(0, indexToSplitSqlAt);
            String sql2 = sql.substring(indexToSplitSqlAt);

            result.append(sql1);

            tailingSql = sql2;

            if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                trace.log(TraceLevel.DEBUG, "Split sql into sql1: " + sql1);
                trace.log(TraceLevel.DEBUG, "Split sql into sql2: " + sql2);
            }
        }

        if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "Building IN clause, column = " + columnForInClause + ", list = " + buildInList(inList));
        }

        // Always joins with " AND ", so the SQL is expected to already end in a WHERE condition;
        // without one the result is not valid SQL.
        result.append(" AND ");
        result.append(columnForInClause);
        result.append(IN_CLAUSE_OPENING);
        result.append(buildInList(inList));
        result.append(IN_CLAUSE_CLOSING);

        if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "IN clause added, appending tailingSql: " + tailingSql);
        }

        result.append(tailingSql);

        if(trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, "Returning new SQL: " + result.toString());
        }
        return result.toString();
    }


    /**
     * Last index of keyword that is not nested inside parentheses, or -1.
     */
    private static int lastIndexOfAtTopLevel(final String lowerCaseSql, final String keyword) {
        int index = lowerCaseSql.lastIndexOf(keyword);
        while(index >= 0) {
            int depth = 0;
            for(int i = 0; i < index; i++) {
                char c = lowerCaseSql.charAt(i);
                if(c == '(') {
                    depth++;
                } else if(c == ')') {
                    depth--;
                }
            }
            if(depth <= 0) {
                return index;
            }
            index = (index == 0) ? -1 : lowerCaseSql.lastIndexOf(keyword, index - 1);
        }
        return -1;
    }


    /**
     * Numbers are written bare, everything else as a quoted literal; a null element fails at
     * toString.
     */
    private static String buildInList(final List inList) {
        StringBuffer result = new StringBuffer();
        if(inList != null) {
            for(Iterator iter = inList.iterator(); iter.hasNext();) {
                Object next = iter.next();
                if(next instanceof Number) {
                    result.append(next.toString()); // do not put quotes around numeric values
                } else {
                    result.append("'");
                    // double embedded single quotes so the value stays a literal
                    result.append(next.toString().replace("'", "''"));
                    result.append("'"); // yes wrapping in single quotes, it's in SQL, use the SQL quote
                }
                if (iter.hasNext()) {
                    result.append(", ");
                }
            }
        }

        return result.toString();
    }


    public static String adjustInClause(final String originalSql, final int inClauseSize, final String replacement) {
        // A zero or negative size leaves the placeholder in place, since "IN ()" cannot be built.
        if (inClauseSize <= 0) {
            String errorMsg = "No (0) parameters for the query IN clause";
            trace.log(TraceLevel.ERROR, errorMsg);
            trace.log(TraceLevel.ERROR, "The query resource is: " + originalSql);
            return originalSql;
        }

        // The search is on an upper-cased copy, so "in ?" also matches, but the index is applied
        // to originalSql; both strings are assumed to have the same length.
        final int inClauseStartIndex = originalSql.toUpperCase().indexOf(RESOURCE_IN_CLAUSE);
        if (inClauseStartIndex < 0) {
            String errorMsg = "Query resource does not contain IN clause....";
            trace.log(TraceLevel.ERROR, errorMsg);
            trace.log(TraceLevel.ERROR, "The query resource is: " + originalSql);
            return originalSql;
        }

        // Drops the one character before "IN ?" (normally the space) because " IN (" below brings
        // its own leading space; with the placeholder at index 0 this would throw.
        final String sqlBeginning = originalSql.substring(0, inClauseStartIndex-1);
        final String sqlEnding = originalSql.substring(inClauseStartIndex +
            RESOURCE_IN_CLAUSE_LENGTH);

        // Build the new SQL
        StringBuffer adjustedSqlSbf = new StringBuffer(sqlBeginning);
        adjustedSqlSbf.append(" IN (");
        boolean firstTimeIndic = true;
        // Expands "IN ?" to size copies of replacement, e.g. size 3 with "?" gives " IN (?,?,?) ".
        for (int i=0; i<inClauseSize; i++) {
            if (firstTimeIndic) {
                adjustedSqlSbf.append(replacement);
                firstTimeIndic = false;
            } else {
                adjustedSqlSbf.append("," + replacement);
            }
        }
        adjustedSqlSbf.append(") ").append(sqlEnding);

        final String adjustedSql = adjustedSqlSbf.toString();

        // Log this out.
        trace.log(TraceLevel.DEBUG, "adjustInClause() results");
        trace.log(TraceLevel.DEBUG, "------------------------");
        trace.log(TraceLevel.DEBUG, "The original query resource is: " +
            originalSql);
        trace.log(TraceLevel.DEBUG, "The adjusted query resource is: " +
            adjustedSql);

        return adjustedSql;
    }
}
