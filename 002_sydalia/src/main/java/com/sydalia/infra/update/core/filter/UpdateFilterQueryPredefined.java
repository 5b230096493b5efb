/*
 * Selects servers with a named query from a query file, both read from the mandatory name and file
 * attributes of the filter element. The query base class runs the query and maps the returned IDs
 * to servers.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * \brief filter that selects servers according to predefined queries
 */
public class UpdateFilterQueryPredefined extends UpdateFilterQuery
{
  public static final String TYPE_QUERY_PREDEFINED = "query-predefined";
  
  private static final String FILE = "file";
  private static final String NAME = "name";
  
  private String m_queryName;
  private String m_queryFile;
  
  public void init(UpdateId updateId,Element filter) throws PssInternalException
  {
    super.init(updateId, filter);
    // Both attributes are required, so a missing name or file fails with InfraException at init,
    // before any query is built.
    m_queryName = this.getFilterElementData(filter,NAME,true);
    m_queryFile = this.getFilterElementData(filter,FILE,true);
  }
  
  @Override
  protected I3DbResultSetQuery getQuery() throws PssInternalException
  {
    // A new query object is created on each call, and the base class frees it after reading the
    // rows.
    return new I3DbResultSetQuery(m_queryName, m_queryFile);
  }

  
  public Element toXml() throws PssInternalException
  {
    Element result = new Element(TYPE_QUERY_PREDEFINED);
    result.setAttribute(NAME, m_queryName);
    result.setAttribute(FILE, m_queryFile );
    return result;
  }

  public String toString()
  {
    return "query " + m_queryFile + " " + m_queryName;
  }
  

}
