package com.sydalia.pw.summary;

import java.util.HashMap;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Keeps the summary statement of each STS table, built on first use. The statements hold the top N
 * of their technology, so they are built again after the top N values change.
 */
public class StsSummaryStatementsManager {

    /**
     * Shared by all callers and touched only inside the synchronized methods.
     */
    private static HashMap<String, StsSummaryStatement> m_statements = new HashMap<String, StsSummaryStatement>();

    public static synchronized StsSummaryStatement getSummaryStatement(String tableName) throws PssInternalException {
        StsSummaryStatement statement = m_statements.get(tableName);
        if (statement == null) {
            // init runs whenever the cache is empty, so it runs again after rebuildTopN, before
            // the first new statement is built.
            if (m_statements.isEmpty()) {
                StsSummaryStatement.init();
            }
            statement = new StsSummaryStatement(tableName);
            m_statements.put(tableName, statement);
        }
        return statement;
    }

    /**
     * Drops the statements, so that each is built again with the top N values now in force.
     */
    public static synchronized void rebuildTopN() {
        // The next getSummaryStatement finds the cache empty and so calls init again.
        m_statements.clear();
    }
}
