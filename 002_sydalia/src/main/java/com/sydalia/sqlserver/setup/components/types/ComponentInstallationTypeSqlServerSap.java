/*
 * Handles the SQL Server SAP interpoint: it keeps six SAP connection parameters under
 * interpoints/SAP in the instance registry path, copies them from setup parameters into the
 * registry on add and reads them back on load, and deletes that subtree on remove. registryAdd and
 * registryLoad both rebuild the parameter fields before copying, so the fields match the latest
 * process. Registry paths come from a cast to SetupProcessTierSqlServer, so the process must be of
 * that type. A server is accepted only when its proxy configuration reports a SQL Server
 * environment.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerSqlServerSap;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

/*---------------------------------------------------------------------------------------------------*/
/**
 * SAP interpoint specific installation class
 *
 */
public class ComponentInstallationTypeSqlServerSap extends ComponentInstallationTypeInterpoint
{
	// SAP Connection information
	private RegistryParameter				    m_sapSystem;
	/**
	 * SAP user, application server, system number and client id each map one setup parameter to
	 * one key under interpoints/SAP.
	 */
	private RegistryParameter				    m_sapUser;
	private RegistryParameter				    m_sapApplicationServer;
	private RegistryParameter				    m_sapSystemNumber;
	private RegistryParameter				    m_sapClientId;
	/**
	 * SAP password, stored encrypted and copied with the loadPasswords settings.
	 */
	private RegistryParameterEncrypted	m_sapPassword;

	/**
	 * C'tor for the default 
	 */
	public ComponentInstallationTypeSqlServerSap()
	{
		super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_SAP);
	}
	
	/**
	 * Each key is the instance path, a slash, then interpoints/SAP/<name>, e.g. path P gives
	 * P/interpoints/SAP/pss_sap_user.
	 */
	private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
	{
	  SetupProcessTierWithCollector process = (SetupProcessTierWithCollector)setupProcess;
	  
    m_sapSystem = new RegistryParameter("sqlserver-sap-system-name", getInstanceRegistryPath(process)+
	                                                         "interpoints/SAP/pss_sap_instance_name");
    m_sapUser = new RegistryParameter("sqlserver-sap-user", getInstanceRegistryPath(process)+
                                                         "interpoints/SAP/pss_sap_user");
		
    m_sapApplicationServer = new RegistryParameter("sqlserver-sap-default-application-server", getInstanceRegistryPath(process)+
                                                                        "interpoints/SAP/pss_sap_server");
    m_sapSystemNumber = new RegistryParameter("sqlserver-sap-system-number", getInstanceRegistryPath(process)+
                                            "interpoints/SAP/pss_sap_service");
    m_sapClientId = new RegistryParameter("sqlserver-sap-client-id", getInstanceRegistryPath(process)+
                                          "interpoints/SAP/pss_sap_client");
		
    m_sapPassword= new RegistryParameterEncrypted("sqlserver-sap-encrypted-password", getInstanceRegistryPath(process)+
                                                        "interpoints/SAP/pss_sap_password"
        , false);
	}
	
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * copy parameters/registry
	 * 
	 * @param add			true/false
	 * @param process	calling process
	 * @throws PssInternalException
	 */
	private void copy(boolean add,SetupProcess process,LoadPasswords loadPasswords) throws PssInternalException
	{
		// add true copies setup parameters into the registry; false loads them back, with
		// loadPasswords applied only to the password.
		m_sapSystem.copy(process, add);
		m_sapApplicationServer.copy(process, add);
		m_sapSystemNumber.copy(process, add);
		m_sapUser.copy(process, add);
		m_sapPassword.copy(process, add,loadPasswords);
		m_sapClientId.copy(process, add);
	}
  
  /*-----------------------------------------------------------------------------------------------*/
  /**
   * return the instance's registry folder name
   * 
   * @param processSetup calling process
   * @throws PssInternalException
   */
  private String getInstanceRegistryPath(SetupProcess processSetup) throws PssInternalException
  {
    // The cast means a process of any other type throws a ClassCastException.
    SetupProcessTierSqlServer apptier = (SetupProcessTierSqlServer) processSetup;
    // The trailing slash lets callers append relative names such as interpoints/SAP directly.
    return apptier.getInstanceRegistryPath() + "/";
  }
	
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * Add interpoint specific registry to the host machine
	 * 
	 * @param process	application tier to add the registry
	 */
	public void registryAdd(SetupProcess process,DbServer server) throws PssInternalException
	{
	  // Fields are rebuilt before copying so the keys follow this process's instance path.
	  initRegistryParameters(process);
	  copy(true,process,null);
	  // Syncs the whole instance folder, e.g. P/, to the proxy after the copy.
	  QuickRegistryFileSync.syncFileToProxyByPath(getInstanceRegistryPath(process), process.getProxy().getId(), false); 	
	}
	
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * remove interpoint specific registry from the host machine
	 * 
	 * @param process	application tier to remove the registry
	 */
	public void registryRemove(SetupProcess process,DbServer server) throws PssInternalException
	{
		// Deletes only the SAP subtree, e.g. P/interpoints/SAP; no fields are needed because only
		// the path is used.
		RegistryWrapper.delete(getInstanceRegistryPath(process)+"interpoints/SAP" , process);
	}
	
	/*-----------------------------------------------------------------------------------------------*/
	/**
	 * Register the parameters to the registry 
	 * 
	 * @param application tier process
	 */
	public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
	  // Same rebuild as registryAdd, then a load-mode copy using the given password settings.
	  initRegistryParameters(process);
	  copy(false,process,loadPasswords);
	}
	
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
	  boolean result = true;
	  // The check uses the server's proxy configuration, not the OS type.
	  if (!new ProxyConfiguration(server.getProxy()).isSqlServerEnvironment())
	    result = false;
	  return result;
	}
	
	public PackagesSpecifier getFilesHandler() throws PssInternalException
  {
    return null;
  }

  public Installers getInstallers(SetupProcess setupProcess,
      ComponentInstallation componentInstallation)
      throws PssInternalException
  {
    // A single SAP installer is the only entry in the list.
    Installers installers = new Installers();
    installers.addInstaller(new InstallerSqlServerSap(setupProcess));
    return installers;
  }
}
