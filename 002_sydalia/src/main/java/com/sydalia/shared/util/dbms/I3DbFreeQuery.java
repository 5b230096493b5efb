package com.sydalia.shared.util.dbms;

import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Hashtable;
import java.util.List;

/**
 * implementation of a query that is not predefined but only free text.
 */
public class I3DbFreeQuery extends I3DbResultSetQuery {
      
/**
 * constructor
 * @param queryText the text of the query to be run.
 */      
public I3DbFreeQuery(String queryText) throws PssInternalException {
   // "free-query" is passed as the query name; it is the same name registered in
   // createQueriesBuilder.
   super(queryText, "free-query");      
   }   

/**
 * constructor
 * @param queryText the text of the query to be run.
 * @param binds the list of bind variables.
 */    
public I3DbFreeQuery(String queryText, List<BindVariable> binds) throws PssInternalException {
   super(queryText, "free-query", binds);      
   }   


@SuppressWarnings("static-access")
@Override
protected QueriesBuilder createQueriesBuilder(String sqlText, String dummy, Hashtable<String,String> hash, List<BindVariable> binds) throws PssInternalException {
  // Overrides whatever description the superclass sets, because this query has no predefined name.
  m_description = "free query";
  // The pool follows the calling thread, "main" on the main thread and "hsql" elsewhere.
  InfraQueriesBuilder _out = new InfraQueriesBuilder(getPoolName(), true);  
  // The raw SQL text is registered as is, with the given binds; the dummy name and the hash are
  // not used.
  _out.addFreeQuery("free-query", sqlText, null, binds);
  return _out;
  }
}
