package com.sydalia.infra.informer.core;

import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Reads the informer's failure indications from the Infra DB.
 */
public class FailuresDbAccess
{
 /**
  * This is the same queries file that FailuresRerunParameters uses to delete an indication.
  */
 public static final String QUERIES_FILE = "in_informer.xml";

 /**
  * @return the rows of the query, to be freed by the caller
  */
 public static I3DbResultSetQuery runDbResultSetQuery(String queryName) throws PssInternalException
 {
  return new I3DbResultSetQuery(queryName, QUERIES_FILE);
 }
}
