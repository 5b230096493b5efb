/*
 * Selects servers by operating system, matching either the OS type or the OS flavor of each
 * server. init reads the flavor and type attributes of the filter element, converts them through
 * the OS factories and keeps exactly one criterion. getServersFilter then tests every loaded
 * server with isServerMatch. A mandatory-only check yields no servers.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.types.os.flavors.FactoryOsFlavor;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavor;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.infra.setup.core.types.os.types.OsType;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * \brief filter to select servers according to type of OS (unix,solaris...)
 */
public class UpdateFilterOs extends UpdateFilter
{
  public static final String TYPE_OS = "os";

  private static final String OS_FLAVOR = "flavor";
  private static final String OS_TYPE = "type";

  private OsFlavor m_flavor;
  private OsType m_type;
  
  public UpdateFilterOs()
  {
    
  }
  
  public UpdateFilterOs(OsFlavor i_flavor,OsType i_type)
  {
    m_flavor = i_flavor;
    m_type = i_type;
  }
  
  public void init(UpdateId updateId,Element filter) throws PssInternalException
  {
    super.init(updateId, filter);

    String flavor = this.getFilterElementData(filter,OS_FLAVOR,false);
    String type = this.getFilterElementData(filter,OS_TYPE,false);
    // At least one attribute is required. When both are given, type takes precedence and the
    // flavor is dropped, so a filter with both type and flavor matches on type only.
    if (flavor == null && type == null)
      throw new InfraException(null,"one of " + OS_FLAVOR + "," + OS_TYPE + " must be specified for os filter");
    if (flavor != null && type != null)
      flavor = null;
   
    m_flavor = null;
    if (flavor != null)
      m_flavor = (new FactoryOsFlavor()).getByDbName(flavor);
    m_type = null;
    if (type != null)
      m_type = (new FactoryOsType()).getByDbName(type);
  }

  @Override
  public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException
  {
    DbServers servers = new DbServers();
    if (onlyMandatory)
      return servers;
    
    // Every server returned by DbServers.loadAll is tested, so the work grows with the full server
    // list.
    DbServers allServers = DbServers.loadAll(true,false);
    for (DbServer server : allServers)
    {
      if (isServerMatch(server))
        servers.add(server);
    }
    return servers;

  }
  
  /**
   * A set type decides alone. Only a filter without a type falls back to comparing the server's
   * flavor with m_flavor.
   */
  public boolean isServerMatch(DbServer server)  throws PssInternalException
  {
    // if no type, then check only flavor
    if (m_type == null)
    {
      if (server.getOsFlavor().equals(m_flavor))
        return true;
      return false;
    }
    
    // check type of OS
    if (server.getOsType().equals(m_type))
        return true;
      return false;
  }
    
  /**
   * Only the criteria that are set are written, so a filter built by init carries exactly one
   * attribute.
   */
  public Element toXml() throws PssInternalException
  {
    Element result = new Element(TYPE_OS);
    if (m_type != null)
      result.setAttribute(OS_TYPE, m_type.getCode());
    if (m_flavor != null)
      result.setAttribute(OS_FLAVOR, m_flavor.getCode());
    return result;
  }

  public OsType getOsType()
  {
    return m_type;
  }
  
  public OsFlavor getOsFlavor()
  {
    return m_flavor;
  }
  
  public String toString()
  {
    String result = null;
    if (m_flavor != null)
      result = "flavor " + m_flavor;
    if (m_type != null)
    {
      if (result == null)
        result = "";
      else
        result += " ";
      result += " os " + m_type;
    }
    return result;
  }
  

}
