/*
 * Runs one ad hoc SQL statement on the "pw" pool, using the streaming of I3DbResultSetQuery but
 * building a free query in place of a predefined one.
 */
package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

/**
 * class to perform free query
 */
public class PwDbFreeQuery extends I3DbResultSetQuery
{
    public PwDbFreeQuery(String sqlText) throws PssInternalException
    {
        // The SQL text travels as the query name; createQueriesBuilder below reads it back and
        // ignores the file argument.
        super(sqlText, "free-query");
    }

    
    protected QueriesBuilder createQueriesBuilder(String queryName, String predefinedQueryFile,
                                                  Hashtable<String, String> parameters,
                                                  List<BindVariable> bindVariables) throws PssInternalException
    {
        // Runs from the superclass constructor, so it replaces the description built there, and
        // later error messages say "free query".
        m_description = "free query";
        InfraQueriesBuilder query = new InfraQueriesBuilder(getPoolName(), true);
        query.addFreeQuery("free-query", queryName, null);
        return query;
    }
    
    protected String getPoolName()
    {
        return PwDbResultSetQuery.POOL_NAME;
    }
}
