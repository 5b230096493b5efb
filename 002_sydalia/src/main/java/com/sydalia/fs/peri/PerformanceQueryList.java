package com.sydalia.fs.peri;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A list of queries that retrieves performance data: baseline queries followed by summary
 * queries, each summary query joined to the baselines by its join type (full, left or right).
 */
public interface PerformanceQueryList
{
    /** Runs every query and returns their result sets, in the order of the queries. */
    ResultSet[] executeQueries() throws SQLException;

    /**
     * The baseline result sets come first in executeQueries' array and the summary ones after, as
     * the retriever indexes them.
     */
    int numberOfBaselineQueries();

    /**
     * summaryQueriesJoinType must hold one entry per summary query, in summary query order.
     */
    int numberOfSummaryQueries();

    /** The join type of each summary query. */
    String[] summaryQueriesJoinType();

    /** Closes the statements that executeQueries opened. */
    void close() throws SQLException;

    /** The values bound to the '?' markers of the queries. */
    void setBindVariables(Object[] bindVars) throws SQLException;

    /** Runs every query as an update and returns the number of rows updated. */
    int executeUpdates() throws SQLException;
}
