/*
 * Runs a named predefined query from pu_pw_predefined_queries.xml on the "pw" connection pool and
 * returns the result as a JDOM Document.
 */
package com.sydalia.pulse.pushMetrics;

import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Map;

import org.jdom.Document;

public class DBUtils
{

  public static final String PREDEFINED_QUERIES_FILE = "pu_pw_predefined_queries.xml";

  public static Document queryI3InstallationDB(String queryName, Map<String, String> ht) throws PssInternalException
  {
    try {
      String poolConn = "pw";
      QueriesBuilder qb = new QueriesBuilder(poolConn, false);
      MetaDataBuilder mtbd = new MetaDataBuilder();
      mtbd.setTimeout(40000);
      qb.addPreDefinedRequest("500", queryName, null, null, PREDEFINED_QUERIES_FILE, mtbd, ht, null);

      Document xmlDoc = qb.runRequestInFocal();
      return xmlDoc;
    } catch (RetrieverException e) {
      // A RetrieverException is rethrown as InfraException carrying the query name.
      throw new InfraException(e, "error requesting pw. queryName: " + queryName);
    }
  }
}
