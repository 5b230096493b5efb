package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

import org.jdom.Element;

/**
 * \brief base class for update filters
 */
public abstract class UpdateFilter
{
  /**
   * Set by init; used as the cache key in getServers and passed on to child filters.
   */
  private UpdateId m_updateId;

  /**
   * get the servers of the filter.
   * @param onlyMandatory - set when checking only mandatory filters
   * @param addAutoStaging - set to add the autoStaging server to the target servers.
   * @param useCache - set to reuse cached results of this update's filter
   * @return servers
   * @throws PssInternalException
   */
  public final DbServers getServers(boolean onlyMandatory,boolean addAutoStaging,boolean useCache) throws PssInternalException
  {
    // The cache is keyed by update id and both flags, so each flag combination is stored
    // separately; a null from the cache means a recompute.
    if (useCache)
    {
      DbServers result = UpdatesCache.getUpdateFilterServers(m_updateId,onlyMandatory,addAutoStaging);
      if (result != null)
        return result;
    }
    DbServers result = getServersFilterWorker(onlyMandatory, addAutoStaging);
    if (useCache)
      UpdatesCache.setUpdateFilterServers(m_updateId,onlyMandatory,addAutoStaging,result);
    return result;
  }
  
  /**
   * get the servers of the filter.
   * @param onlyMandatory - set when checking only mandatory filters
   * @return servers
   * @throws PssInternalException
   */
  abstract protected DbServers getServersFilter(boolean onlyMandatory) throws PssInternalException;
  
  private DbServers getServersFilterWorker(boolean onlyMandatory,boolean addAutoStaging) throws PssInternalException
  {
    DbServers result = getServersFilter(onlyMandatory);
    // Guarded so the message and the names list are built only when FINEST is enabled.
    if(UpdateLogger.isLoggerLevelEnabled(Level.FINEST)) 
      UpdateLogger.finest("filter (" + this.getClass().getSimpleName() + ") (" + this.toString() + ") for " + m_updateId + " servers are " + result.getNamesList());
    // Adds the servers of the infrastructure product's focal installations, skipping servers
    // already in the result.
    if (addAutoStaging)
    {
      DbInstallations installations = UpdatesCache.getInstallations(RegisteredProductInfrastructure.PRODUCT_CODE,InstallationCode.FOCAL);
      DbServers servers = installations.getServers();
      for (DbServer proxyServer : servers)
        result.addIfNotExists(proxyServer);
    }    
    return result;
  }

    
  
  /**
   * convert the filter to xml
   * @return xml element of the filter
   * @throws PssInternalException
   */
  abstract public Element toXml() throws PssInternalException;
  
  /**
   * Overrides must call super.init first, because containers pass getUpdateId() to the children
   * they produce.
   */
  public void init(UpdateId updateId, Element filter) throws PssInternalException
  {
    m_updateId = updateId;
  }
  
  protected UpdateId getUpdateId()
  {
    return m_updateId;
  }
  
  /**
   * helper to get data from the filter element. throws exception if mandatory and null (missing)
   * @param filter - the xml filter element to get the data from
   * @param key - attribute name to get the data from (from the filter element)
   * @param mandatory - indicate if its mandatory to get the data, if cant, throws exception
   * @return value, can be null if not set and not mandatory
   * @throws PssInternalException
   */
  protected String getFilterElementData(Element filter,String key, boolean mandatory) throws PssInternalException
  {
    // A missing attribute gives null and fails only when mandatory; an empty value passes the
    // check.
    String infoCode = filter.getAttributeValue(key);
    if (mandatory) 
    {
      if (infoCode == null)
        throw new InfraException(null,"update filter missing attribute: " + key);
    }
    return infoCode;
  }
  
  
  
}
