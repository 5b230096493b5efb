/*
 * Selects every server reached through a proxy on which the product is installed, or the specific
 * installation when its code is set. A mandatory-only check contributes no servers.
 * getServersFilter walks all proxies from UpdatesCache and asks isInstallationFound about each
 * one. For each proxy that qualifies, it adds that proxy's whole server list. The parent class
 * holds the product and installation codes and provides the xml form and the description.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class UpdateFilterNodeServersByAnotherAgent extends UpdateFilterProductAndInstallation
{
  public static final String TYPE_SERVERS_BY_ANOTHER_AGENT = "servers-by-another-agents";
  
  public UpdateFilterNodeServersByAnotherAgent(ProductCode i_productCode,InstallationCode i_installationCode)
  {
    super(i_productCode,i_installationCode);
  }
  
  public UpdateFilterNodeServersByAnotherAgent()
  {
  }
  
  @Override
  protected DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException
  {
    DbServers servers = new DbServers();    
    if (onlyMandatory)
      return servers;

    // add all servers of every proxy that contains the installation
    for (DbProxy proxy : UpdatesCache.getAllProxies())
    {
      if(this.isInstallationFound(proxy) == true)
        servers.addAll(UpdatesCache.getAllServers(proxy));
    }
    
    return servers;
  }
  /**
   * With no installation code, any installation of the product on the proxy counts (a non-empty
   * list). Otherwise only an installation of exactly that product and type counts (a non-null
   * result).
   */
  private boolean isInstallationFound(DbProxy proxy) throws PssInternalException
  {
    boolean installationFound = false;
    if (this.getInstallationCode() == null)
    {
      DbInstallations ins = DbInstallations.loadByProxyAndProduct(proxy,this.getProductCode(),false);
      if (ins.size() > 0)
        installationFound = true;
    }
    else
    {
      DbInstallation ins = DbInstallation.loadByProductAndType(proxy,this.getProductCode(),this.getInstallationCode(),false,false);
      if (ins != null)
        installationFound = true;
    }
    return installationFound;
  }

  
  public Element toXml() throws PssInternalException
  {
    return super.toXml(TYPE_SERVERS_BY_ANOTHER_AGENT);
  }
  

  public String toString()
  {
    return super.toString(" must be installed at node");
  }
}
