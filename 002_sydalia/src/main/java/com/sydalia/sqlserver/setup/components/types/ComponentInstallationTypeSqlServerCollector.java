/*
 * Handles the SQL Server collector installation type: it writes per-server and per-instance
 * registry entries, moves connection and OS credentials between setup parameters and the registry,
 * accepts only Windows servers, and lists the installers to run. registryAddPerInstance first
 * writes the collector defaults and syncs the host folder, then builds the instance ports key and
 * calls copy in install mode. registryLoad calls copy in load mode. copy rebuilds the eight
 * parameter fields from the given process before using them, so the fields hold state only for the
 * latest call. The per-instance and load paths cast the process to SetupProcessTierSqlServer, so
 * they need that type.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceRemoteServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.files.PackagesSpecifierSqlServerCollector;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerInstanceSqlServer;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerSqlServerCollector;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationSql;

/**
 * 
 * SQL Server collector implementation
 * 
 */
public class ComponentInstallationTypeSqlServerCollector extends ComponentInstallationTypeCollector
{
	/**
	 * Remote-without-authentication flag; in load mode it is read straight from the registry with
	 * "false" as the default instead of going through copy.
	 */
	private RegistryParameterBoolean			m_remoteWithoutAuthentication;
	/**
	 * Authentication mode code; copy compares it case-insensitively with the SQL authentication
	 * code to decide whether user and password are copied.
	 */
	private RegistryParameter					m_authentication;
	private RegistryParameter					m_user;
	/**
	 * Encrypted connection password; copied with the loadPasswords settings, or in install mode
	 * without SQL authentication set to the encryption of an empty string.
	 */
	private RegistryParameterEncrypted			m_password;
	private RegistryParameter					m_version;
	/**
	 * OS user, domain and password are copied only when the process reports that OS authentication
	 * is required.
	 */
	private RegistryParameter					m_osUser;
	private RegistryParameter					m_osDomain;
	private RegistryParameterEncrypted			m_osEncryptedPassword;
	
	/**
	 * c'tor
	 */
	public ComponentInstallationTypeSqlServerCollector()
	{
		super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_COLLECTOR);
	}
	
	/**
	 * Builds each field as a pair of a setup parameter name and a registry key under the process's
	 * instance registry path, e.g. path P gives P/connection/user; copy calls it first so every
	 * key follows the current process.
	 */
	private void initRegistryParameters(SetupProcess process) throws PssInternalException
	{
	  SetupProcessTierSqlServer apptier = (SetupProcessTierSqlServer)process;
	  
	  String path = apptier.getInstanceRegistryPath();
    
    m_remoteWithoutAuthentication =
      new RegistryParameterBoolean("sqlserver-remote-without-authentication",
        path + "/remote-without-authentication");
    
    m_authentication =
      new RegistryParameter("sqlserver-authentication",
        path + "/connection/authentication");
    
    m_user =
      new RegistryParameter("sqlserver-i3-user",
        path + "/connection/user");
    
    m_password = 
      new RegistryParameterEncrypted("sqlserver-i3-encrypted-password",
        path + "/connection/password",true);
    
    m_version =
      new RegistryParameter("sqlserver-version",
        path + "/connection/version");
    
    m_osUser =
      new RegistryParameter("os-user",
        path + "/os/user");
    
    m_osDomain =
      new RegistryParameter("os-domain",
        path + "/os/domain");
    
    m_osEncryptedPassword = 
      new RegistryParameterEncrypted("os-encrypted-password",
        path + "/os/password",true);
    
	}
	
	
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * register the setup common registry 
	 * 
	 * @param process	application tier create the registry from
	 */
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
	  // The host folder is keyed by server name, e.g. server "db01" gives
	  // /registry/products/indepth-sql-server/hosts/db01.
	  String folder = "/registry/products/indepth-sql-server/hosts/" + 
                    server.getName();
	  
	  // The folder is created before the listener defaults are written under its listener subkey.
	  RegistryWrapper.createDir(folder, process);
    
    RegistryDefaultFile listener =
      new RegistryDefaultFile("sql-server/sqlis.xml");
    
    listener.setToRegistry(folder+"/listener", process.getProxy());
	}
	

	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * register the specific instance registry 
	 * 
	 * @param process	application tier create the registry from
	 */
	public void registryAddPerInstance(SetupProcess process,
																		 DbServer		  server,
																		 DbInstance		instance) throws PssInternalException
	{
	  // The cast needs a SetupProcessTierSqlServer; both helpers below read its registry paths.
	  SetupProcessTierSqlServer apptier = (SetupProcessTierSqlServer)process;
    /*
     * Registry setup
     */
    addProductsRegistry(apptier, server);
    // Runs after the product registry step; it writes the instance ports key, copies all
    // parameters in install mode and syncs the ports path.
    addInstancesRegistry(apptier);
	}

	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * register the specific instance registry 
	 * 
	 * @param process	application tier create the registry from
	 */
	private void addInstancesRegistry(SetupProcessTierSqlServer process) throws PssInternalException
	{
	  // Instance keys sit under the collector server name of the process.
	  String registryPath = "/registry/instances/sql-server/" + process.getCollectorServerName();
    RegistryWrapper.createDir(registryPath, process);
    // Only the first backslash splits the name into two nested keys, e.g. "SRV\SQL1" gives
    // .../SRV/SQL1 while a plain "SRV" gives .../SRV.
    int idx = process.getInstanceName().indexOf('\\');
    if (idx != -1)
    {
      String instanceLeftPart = process.getInstanceName().substring(0,idx);
      String instanceRightPart = process.getInstanceName().substring(idx+1);
      
      registryPath += "/" + instanceLeftPart;
      registryPath += "/" + instanceRightPart;
    }
    else
    {
      registryPath += "/" + process.getInstanceName();
    }
    
    // The final path ends in .../network/ports, and that key is set to an empty string.
    registryPath +=  "/" + "network";
    registryPath +=  "/" + "ports";
    
    RegistryWrapper.setValue(registryPath, "", process);
    
    /*
     * Parameters setup
     */
    copy(process,true,null);
    
    // registryPath now ends in /network/ports, so that is the path synced to the proxy, not the
    // whole instance folder.
    QuickRegistryFileSync.syncFileToProxyByPath(registryPath, process.getProxy().getId(), false); 
	}
	
	/*-----------------------------------------------------------------------------------------------*/
  /**
   * register the collector registry 
   * 
   * @param process  application tier create the registry from
   */
  private void addProductsRegistry(SetupProcessTierSqlServer process,DbServer server) throws PssInternalException
  {
    // Same host folder layout as registryAdd, keyed by server name.
    String folder = "/registry/products/indepth-sql-server/hosts/" + 
                      server.getName();
    
    RegistryWrapper.createDir(folder, process);
    
    RegistryDefaultFile listener =
      new RegistryDefaultFile("sql-server/sqcol.xml");
    
    // The collector defaults go under the process's product registry path, not under the host
    // folder just created; the host folder is what gets synced below.
    listener.setToRegistry(process.getProductRegistryPath() + "/collector", process.getProxy());
    
    QuickRegistryFileSync.syncFileToProxyByPath(folder, process.getProxy().getId(), false);
  }
  

	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * load the setup registry
	 * 
	 * @param process		application tier create the registry from
	 * @param loadPasswords		passwords loading settings
	 */
	public void registryLoad(SetupProcess						process,
							 				   LoadPasswords          loadPasswords) throws PssInternalException
	{
    // Load mode: install false selects the load direction of each parameter copy, and
    // loadPasswords is handed to the encrypted parameters.
    copy(process,false,loadPasswords);	
  }
	
  
  /*-----------------------------------------------------------------------------------------------*/
  /**
   * copy parameters
   * @param install
   * @param process
   * @param loadPasswords
   * @throws PssInternalException
   */
  private void copy(SetupProcess process,boolean install,LoadPasswords loadPasswords) throws PssInternalException
  {
    // Must run first: it rebuilds every parameter from this process's instance path, and all
    // copies below use those fields.
    initRegistryParameters(process); 
    SetupProcessTierSqlServer apptier = (SetupProcessTierSqlServer)process;
    
    // Authentication is copied before the test below, which reads its value.
    m_authentication.copy(process, install);
    
    if (m_authentication.getValue().equalsIgnoreCase(new SqlServerAuthenticationSql().getCode()))
    {
      m_user.copy(process, install);
      m_password.copy(process, install, loadPasswords);
    }
    else if (install)
    {
      // Install mode with non-SQL authentication stores the encryption of an empty string as the
      // password; load mode in that case leaves user and password untouched.
      I3Encrypt enc = new I3Encrypt();
      m_password.setValue(enc.encrypt(""));
      m_password.setToRegistry(process.getProxy());
    }
    
    m_version.copy(process, install);
    
    // The remote flag has its own load rule, so it is handled apart from the generic copies.
    handleRemoteWithoutAuthentication(process,install);
    
    
    // The false argument is passed as is to the process, which decides whether OS credentials are
    // needed.
    if (apptier.isOsAuthenticationRequired(false))
    {
      m_osUser.copy(process, install);
      m_osDomain.copy(process, install);
      m_osEncryptedPassword.copy(process, install, loadPasswords);
    }
  }
  
 
  /**
   * 
   * @param process
   * @param setup
   * @throws PssInternalException
   */
  private void handleRemoteWithoutAuthentication(SetupProcess process,boolean setup) throws PssInternalException
  {
    if (setup)
    {
      // Install mode uses the generic copy from setup parameters into the registry.
      m_remoteWithoutAuthentication.copy(process, setup);
    }
    else
    {
      
      // Load mode reads the registry with "false" as default, then pushes that value back into the
      // setup parameters.
      String value = m_remoteWithoutAuthentication.getFromRegistryWithDefault(process.getProxy(), "false");
      m_remoteWithoutAuthentication.setValue(value);
      m_remoteWithoutAuthentication.setToParameter(process, null);
    }
  }
	
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * remove the setup registry
	 * 
	 * @param process	application tier ceate the registry from
	 */
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
	}

  /*-----------------------------------------------------------------------------------------------*/
	/**
	 * remove the setup registry
	 * 
	 * @param process	application tier ceate the registry from
	 */
	public void registryRemovePerInstance(SetupProcess process, DbServer server,DbInstance instance) throws PssInternalException
	{
	}

  /*-----------------------------------------------------------------------------------------------*/
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		boolean ret = true;
		// Only servers whose OS type equals the Windows type are valid; any other type returns
		// false.
		if (!server.getOsType().equals(new OsTypeWindows()))
			ret = false;
		return ret;
	}
	
	public PackagesSpecifier getFilesHandler() throws PssInternalException
  {
    return new PackagesSpecifierSqlServerCollector();
  }

  public Installers getInstallers(SetupProcess setupProcess,
      ComponentInstallation componentInstallation)
      throws PssInternalException
  {
    // Installers are added in this order: collector, SQL Server instance, remote server, then
    // agent control with a true flag.
    Installers installers = new Installers();
    installers.addInstaller(new InstallerSqlServerCollector(setupProcess,componentInstallation));
    installers.addInstaller(new InstallerInstanceSqlServer(setupProcess));
    installers.addInstaller(new InstallerInstanceRemoteServer(setupProcess));
    installers.addInstaller(new AgentControl(setupProcess, componentInstallation,true));
    return installers;
  }

}
