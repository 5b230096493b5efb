package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * SQL Server PeopleSoft implementation
 * 
 */
public class ComponentInstallationTypeSqlServerPeopleSoft extends ComponentInstallationTypeCollector
{
  public ComponentInstallationTypeSqlServerPeopleSoft()
  {
    super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_PEOPLESOFT);
  }
  
  /*-----------------------------------------------------------------------------------------------*/
  /**
   * register the specific setup registry
   * 
   * @param process application tier create the registry from
   * @throws PssInternalException 
   */
  public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
  {
  }

  /*-----------------------------------------------------------------------------------------------*/
  /**
   * register the specific instance registry
   * 
   * @param process application tier create the registry from
   */
  public void registryAddPerInstance(SetupProcess process,
      DbServer      server,
      DbInstance    instance) throws PssInternalException
  {
  }

  /*-----------------------------------------------------------------------------------------------*/
  /**
   * remove the setup registry
   * 
   * @param process application tier ceate the registry from
   * @throws PssInternalException 
   */
  public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
  {
  }
  
  /*-----------------------------------------------------------------------------------------------*/
  /**
   * remove the setup registry
   * 
   * @param process application tier ceate the registry from
   */
  public void registryRemovePerInstance(SetupProcess process, DbServer server,DbInstance instance) throws PssInternalException
  {
    
  }
  

  /*-----------------------------------------------------------------------------------------------*/
  public boolean isServerValid(DbServer server) throws PssInternalException
  {
    boolean ret = true;
    if (!server.getOsType().equals(new OsTypeWindows()))
      ret = false;
    return ret;
  }
  
  /**
   * Returns null, so callers get no package specifier for this type.
   */
  public PackagesSpecifier getFilesHandler() throws PssInternalException
  {
    return null;
  }

  /**
   * Returns null rather than an empty Installers; callers receive no installer list.
   */
  public Installers getInstallers(SetupProcess setupProcess,
      ComponentInstallation componentInstallation)
      throws PssInternalException
  {
    return null;
  }
}
