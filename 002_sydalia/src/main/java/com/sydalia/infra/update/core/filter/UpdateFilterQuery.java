/*
 * Base for filters that pick servers by running a database query supplied by getQuery. The ID
 * column of each returned row is looked up among all loaded servers, and the matching servers are
 * collected. A mandatory-only check returns no servers.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

abstract public class UpdateFilterQuery extends UpdateFilter
{
  abstract protected I3DbResultSetQuery getQuery() throws PssInternalException;
  
  @Override
  public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException
  {
    DbServers servers = new DbServers();    
    if (onlyMandatory)
      return servers;

    DbServers allServers = DbServers.loadAll(true,false);
    I3DbResultSetQuery query = getQuery();
    try
    {
      
      Parameters row;
      // IDs that match no loaded server are skipped. The query is freed in the finally block even
      // when reading a row fails.
      while ((row = query.getNextRow()) != null)
      {
        int id = row.getParameterValueAsInteger("ID", true);
        DbServer server = allServers.getById(id, false);
        if (server != null)
          servers.addIfNotExists(server);
      }
    }
    finally
    {
      query.free();
    }
    return servers;

  }
  

}
