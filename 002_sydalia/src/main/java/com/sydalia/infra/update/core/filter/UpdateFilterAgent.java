/*
 * Selects the servers where a product is installed, optionally narrowed to one installation code,
 * and always includes the product's focal servers. getServersFilter starts from the focal servers.
 * A mandatory-only check stops there, while the full check merges in the servers of the matching
 * installations read from UpdatesCache. The parent class holds the product and installation codes
 * and writes the xml and the text description.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
 * \brief filter to get servers according to agent
 */
public class UpdateFilterAgent extends UpdateFilterProductAndInstallation
{
  public static final String TYPE_AGENT = "agent";
  
  public UpdateFilterAgent(ProductCode i_productCode,InstallationCode i_installationCode)
  {
    super(i_productCode,i_installationCode);
  }
  
  public UpdateFilterAgent()
  {
  }
  
  /**
   * Example: with a null installation code the result is the focal servers plus the servers of
   * every installation of the product; with code FOCAL and onlyMandatory set, it is just the focal
   * servers.
   */
  public DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException
  {
    DbServers servers = new DbServers();    
    addFocalServer(servers);    
    if (onlyMandatory)
      return servers;

    servers.addIfNotExist(this.getInstallations().getServers());
    return servers;
  }
  private void addFocalServer(DbServers servers) throws PssInternalException
  {
    // focal servers are included when no installation code is set or it is the focal one
    if (getInstallationCode() == null || getInstallationCode().equals(InstallationCode.FOCAL))
    {
      DbInstallations installations = UpdatesCache.getInstallations(this.getProductCode(),InstallationCode.FOCAL);
      for (DbServer server : installations.getServers())
        servers.add(server);
    }
  }
  /**
   * A null installation code widens the lookup to all installations of the product.
   */
  private DbInstallations getInstallations() throws PssInternalException
  {
    if (getInstallationCode() == null)
      return UpdatesCache.getInstallations(this.getProductCode());
    else
      return UpdatesCache.getInstallations(this.getProductCode(),this.getInstallationCode());
  }
  
  
  public Element toXml() throws PssInternalException
  {
    return super.toXml(TYPE_AGENT);
  }

  public String toString()
  {
    return super.toString(" installed on the server");
  }


}
