package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServers;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * \brief container of update filters. servers of this filter are the intersect of the servers of the filters in the container
 */
public class UpdateFilterIntersect extends UpdateFilterContainer
{
  public static final String TYPE_INTERSECT = "intersect";
  

  @Override
  public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException
  {
    // The first child seeds the set and each later child removes what it lacks: {a,b,c} and
    // {b,c,d} give {b,c}. With no children the result is empty.
    boolean first = true;
    DbServers servers = new DbServers();
    for (UpdateFilter filter : this.m_filters)
    {
      // first save as base value
      if (first)
      {
        // Children are asked without auto staging or caching; auto staging is added only at the
        // outer filter.
        servers.addIfNotExist(filter.getServers(onlyMandatory,false,false));
        first = false;
      }
      else
      {
        servers.retainAll(filter.getServers(onlyMandatory,false,false));
      }
    }
    return servers;
  }
  
  
  public Element toXml() throws PssInternalException
  {
    return super.toXml(TYPE_INTERSECT);
  }

  @Override
  protected String getType()
  {
    return TYPE_INTERSECT;
  }
}
