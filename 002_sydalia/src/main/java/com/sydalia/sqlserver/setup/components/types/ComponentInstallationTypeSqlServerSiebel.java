package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerInstanceSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerSqlServerSiebelCollector;

/**
 * Siebel collector type; its registry lives under one folder per instance name below
 * PRODUCT_REGISTRY_PATH.
 */
public class ComponentInstallationTypeSqlServerSiebel  extends ComponentInstallationTypeCollector
{
	public static final String PRODUCT_REGISTRY_PATH = "/registry/products/indepth-sql-server/siebel";
	
  public ComponentInstallationTypeSqlServerSiebel()
	{
		// Uses new code objects instead of the RegisteredProductSqlServer constants the other
		// types use.
		super(new ProductCodeSqlServer(), new InstallationCodeSqlServerSiebel());
	}
  
  /**
	 * register the setup common registry 
	 * 
	 * @param process	application tier create the registry from
	 * @throws PssInternalException 
	 */
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		// The second argument is passed as true, so the instance-name parameter is expected to be
		// present.
		String itemName = process.getParameters().getParameterValue("instance-name", true);
		
		RegistryWrapper.createDir(PRODUCT_REGISTRY_PATH + "/" + itemName, process);
    
		RegistryDefaultFile listener = new RegistryDefaultFile("sql-server/sqsbl.xml");
    listener.setToRegistry(PRODUCT_REGISTRY_PATH + "/" + itemName, process.getProxy());
		
    // Force the server name
    RegistryWrapper.setValue(PRODUCT_REGISTRY_PATH + "/" + itemName + "/" + "svrmgr-server", server.getName(), process);
		
		// Syncs only after every value is written, so the proxy receives the final folder
		// contents.
		QuickRegistryFileSync.syncFileToProxyByPath(PRODUCT_REGISTRY_PATH + "/" + itemName, process.getProxy().getId(), false);
	}
	

	/**
	 * register the specific instance registry 
	 * 
	 * @param process	application tier create the registry from
	 */
	public void registryAddPerInstance(SetupProcess						process, 
																		 DbServer							server,
																		 DbInstance						instance) throws PssInternalException
	{
	}

	/**
	 * remove the setup registry
	 * 
	 * @param process	application tier ceate the registry from
	 */
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
	}

  /**
	 * remove the setup registry
	 * 
	 * @param process	application tier ceate the registry from
	 */
	public void registryRemovePerInstance(SetupProcess process,DbServer server, DbInstance instance) throws PssInternalException
	{
	}
	
	/**
	 * check whether provided DB Server is valid for this component
	 * 
	 * @param  server DB server
	 * @return true if valid, else false
	 * @throws com.sydalia.shared.util.exception.PssInternalException 
	 */
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
	  boolean result=true;
	   
	  if( !server.getOsType().equals( new OsTypeWindows()) ) 
	  {
	    result=false;
	  }  
	  return result;
	}

  public PackagesSpecifier getFilesHandler() throws PssInternalException
  {
    return new PackagesSpecifierSqlServerSiebel();
  }

  /**
   * The instance installer is added before the collector installer.
   */
  public Installers getInstallers(SetupProcess setupProcess,ComponentInstallation componentInstallation) throws PssInternalException
  {
    Installers installers = new Installers();
    installers.addInstaller(new InstallerInstanceSqlServerSiebel(setupProcess));
    installers.addInstaller(new InstallerSqlServerSiebelCollector(setupProcess,componentInstallation));
    return installers;
  }
	
}
