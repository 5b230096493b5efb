/*
 * Selects servers with SQL taken from the text of the filter element and run through the query
 * base class. toXml writes the text back as element content.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.dbms.I3DbFreeQuery;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * \brief filter to select servers using sql code (free text)
 */
public class UpdateFilterQueryFree extends UpdateFilterQuery
{
  private String m_sql;
  public static final String TYPE_QUERY_FREE = "query-free";
  
  
  public void init(UpdateId updateId,Element filter) throws PssInternalException
  {
    super.init(updateId, filter);
    m_sql = filter.getText();
  }
  
  @Override
  protected I3DbResultSetQuery getQuery() throws PssInternalException
  {
    // The text is trimmed in place and checked only here, not in init. An empty element therefore
    // fails with InfraException when servers are requested, and a toXml call after this writes the
    // trimmed text.
    if (m_sql != null)
      m_sql = m_sql.trim();
    if ((new EnhancedString(m_sql)).isEmptyOrNull())
      throw new InfraException(null,"missing sql text");
    I3DbFreeQuery query = new I3DbFreeQuery(m_sql);
    return query;
  }

    
  public Element toXml() throws PssInternalException
  {
    Element result = new Element(TYPE_QUERY_FREE);
    result.setText(m_sql);
    return result;
  }

  public String toString()
  {
    return "query " + m_sql;
  }
  

}
