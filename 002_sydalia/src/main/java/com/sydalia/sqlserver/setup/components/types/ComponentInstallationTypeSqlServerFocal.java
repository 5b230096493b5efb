/*
 * Handles the SQL Server focal point installation type: registryAdd creates the focalpoint folder
 * under the product registry and writes the focalpoint.xml defaults into it, while registryRemove
 * does nothing. A server is valid only when its OS flavor is Windows, and the file handler and
 * installer list are fixed.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerFocal;
import com.sydalia.sqlserver.setup.components.installers.focals.InstallerSqlServerFocal;

import java.io.File;

/*---------------------------------------------------------------------------------------------------*/
/**
 * Focal point specific installation class
 *
 */
public class ComponentInstallationTypeSqlServerFocal extends ComponentInstallationTypeFocal
{
  public ComponentInstallationTypeSqlServerFocal()
  {
    super(RegisteredProductSqlServer.PRODUCT_CODE);
  }
  
  /*-----------------------------------------------------------------------------------------------*/
  /**
   * Add focal point specific registry to the host machine
   * 
   * @param process  application tier to add the registry
   */
  public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
  {
    // Builds /registry/products/indepth-sql-server/focalpoint one segment at a time with forward
    // slashes.
    String path = "/registry";
    path += "/";
    path += "products";
    path += "/";
    path += "indepth-sql-server";
    path += "/";
    path += "focalpoint";
    
    // The folder must exist before the defaults file is written into it.
    RegistryWrapper.createDir(path, process);
    
    // The default file name uses File.separator, so on Windows it becomes
    // sql-server\focalpoint.xml, unlike the fixed slash in the collector type.
    RegistryDefaultFile registryDefault =
      new RegistryDefaultFile("sql-server" + File.separator + "focalpoint.xml");
    
    // The defaults go directly into the focalpoint folder and are not synced here.
    registryDefault.setToRegistry(path, process.getProxy());
  }
  
  /*-----------------------------------------------------------------------------------------------*/
  /**
   * Remove db specific   registry to the host 
   * 
   * @param process  application tier to remove the registry
   */
  public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
  {  
  }
  
  
  /*-----------------------------------------------------------------------------------------------*/
  /**
   * Check whether the given server is valid for this component 
   * 
   * @param  server to check
   * @return result true if server is valid else false 
   * @throws PssInternalException 
   */
  public boolean isServerValid(DbServer server) throws PssInternalException
  {
    boolean result = true;
    // Compares OS flavor, not OS type as the collector types do; any other flavor returns false.
    if (!server.getOsFlavor().equals(new OsFlavorWindows()))
      result = false;
    
    return result;
  }
  
  public PackagesSpecifier getFilesHandler() throws PssInternalException
  {
    return new PackagesSpecifierSqlServerFocal();
  }

  public Installers getInstallers(SetupProcess setupProcess,
      ComponentInstallation componentInstallation)
      throws PssInternalException
  {
    // Installers run in this order: focal installer, focal informer, then agent control.
    Installers installers = new Installers();
    installers.addInstaller(new InstallerSqlServerFocal(setupProcess,componentInstallation));
    installers.addInstaller(new InstallerFocalInformer(setupProcess,componentInstallation));
    installers.addInstaller(new AgentControl(setupProcess,componentInstallation));
    return installers;
  }
}
