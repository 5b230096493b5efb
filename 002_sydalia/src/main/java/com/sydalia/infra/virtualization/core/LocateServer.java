/*
 * Resolves a given name to the name of the server record that ServerLocator finds within one
 * proxy. It returns an empty string when no server matches.
 */
package com.sydalia.infra.virtualization.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.util.exception.PssInternalException;

public class LocateServer 
{
  private String m_origName;
  private DbProxy m_dbProxy;
  
  public LocateServer(DbProxy dbProxy, String origName)
  {
    this.m_origName = origName;
    this.m_dbProxy = dbProxy;
  }
  
  public String invoke() throws PssInternalException
  {
    // The original name is passed as both of the first two locator arguments.
    ServerLocator serverLocator = new ServerLocator(m_origName, m_origName, 0, true, false, true, true, m_dbProxy);
    DbServer dbServer = serverLocator.locate(); 
    // An empty string, not null, signals that no server was found.
    if (dbServer == null)
      return "";
    String useName = dbServer.getName();
    return useName;
  }
}
