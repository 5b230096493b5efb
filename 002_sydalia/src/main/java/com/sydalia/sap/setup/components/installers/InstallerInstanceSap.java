/*
 * Adds, edits, loads and removes one SAP instance's settings in the registry and database. Each
 * RegistryParameter field pairs a setup parameter name with a registry key under
 * /registry/instances/sap/<server>/<instance>. copy runs over all of these fields, with isInstall
 * true from registryAdd and false from registryLoad. registryAdd creates the directory, copies the
 * values, writes two routing flags and syncs to the proxy. The static helpers build the same path
 * and read sap-system without an installer object.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.recommend.RecommendBySap;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.sap.setup.components.processes.SetupProcessTierSap;
import com.sydalia.sap.setup.components.types.SapConnectionType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

public class InstallerInstanceSap extends InstallerInstance {
	
	/**
	 * Public name of the registry subtree that holds the application server list, which sits under
	 * the instance path beside general.
	 */
	public static final String APP_SERVERS = "app-servers";

	public InstallerInstanceSap ( SetupProcess setupProcess ) throws PssInternalException {
		super ( setupProcess );		
	} // InstallerInstanceSap ( SetupProcess )

	protected void registryAdd () throws PssInternalException
	{
		// Creates the instance directory first and then fills it. The sync to the proxy runs last
		// so it sends the directory only after every value and both routing flags are written.
		String instanceRegistryPath = getInstanceRegistryPath ();
		RegistryWrapper.createDir ( instanceRegistryPath, getSetupProcess () );

		// Passing true selects the install branch of copy, which copies the connection type and
		// logon group without checking them and passes a null LoadPasswords to the password
		// parameter.
		copy ( true, null );

		// The two flags record which routing mode SetupProcessTierSap reports. They are written on
		// every add or edit but are not in the copy list, so registryLoad never reads them back.
		RegistryWrapper.setValue ( instanceRegistryPath + "/general/app-rout-string-exist", SetupProcessTierSap.isRoutingString ( getSetupProcess () ), getSetupProcess () );		
		RegistryWrapper.setValue ( instanceRegistryPath + "/general/app-server-exist", SetupProcessTierSap.isRoutingApplicationServer ( getSetupProcess () ), getSetupProcess () );
		
		QuickRegistryFileSync.syncFileToProxyByPath(instanceRegistryPath, getSetupProcess().getProxy().getId(), false);
	} // registryAdd ()

	protected EntityInstance getEntityInstance () throws PssInternalException {
		// The value of sap-system becomes the recommended instance name on the entity built by the
		// parent.
		String pssSapInstanceName = getParameters ().getParameterValue ( "sap-system", true );
		EntityInstance instanceEntity = super.getEntityInstance ();
		instanceEntity.setRecommendInstanceName ( pssSapInstanceName );
		return instanceEntity;
	} // getEntityInstance ()

	protected DbInstance dbAdd () throws PssInternalException {
		//General database add/edit logic
		DbInstance instance = super.dbAdd ();
		
		//Additional logic on installation
		RecommendBySap recommendBySap = new RecommendBySap ( instance, getSetupProcess () );
		recommendBySap.add ();
		
		return instance;
	} // dbAdd ()

	protected void registryRemove () throws PssInternalException	{
		// Deletes the instance directory by path. All the field keys and the app-servers and
		// clients subtrees live beneath it.
		RegistryWrapper.delete ( getInstanceRegistryPath (), getSetupProcess () );
	} // registryRemove ()

	protected void registryEdit () throws PssInternalException {
		// Edit reuses add, so every value and both routing flags are written again, not only the
		// ones that changed.
		registryAdd ();
	} // registryEdit ()

	private void copy ( boolean isInstall, LoadPasswords loadPasswords ) throws PssInternalException {
		SetupProcess setupProcess = getSetupProcess ();
		m_systemName.copy ( setupProcess, isInstall);
		m_clientID.copy ( setupProcess, isInstall);
		m_applicationServerHostName.copy ( setupProcess, isInstall);
		// After this line, default-app-server is copied only when SetupProcessTierSap reports
		// routing through an application server. Otherwise it is neither written on install nor
		// read on load.
		m_applicationRoutingString.copy ( setupProcess, isInstall);
		
		// Copy default-app-server only if routing via an application server
        if (SetupProcessTierSap.isRoutingApplicationServer( getSetupProcess() ) )
	 		m_defaultApplicationServer.copy ( setupProcess, isInstall);
		m_dbSystemNumber.copy ( setupProcess, isInstall);
		m_systemNumber.copy ( setupProcess, isInstall);
		m_passthroughSystemNumber.copy ( setupProcess, isInstall);
		m_passthroughHost.copy ( setupProcess, isInstall);
		m_sid.copy ( setupProcess, isInstall);
		m_sapSystem.copy(setupProcess, isInstall);
		m_useSapRouter.copy( setupProcess, isInstall );
		m_sapUser.copy ( setupProcess, isInstall);
		m_sapUserEncryptedPassword.copy ( setupProcess, isInstall, loadPasswords );
		m_detectedDbServer.copy ( setupProcess, isInstall);
		m_dbServer.copy ( setupProcess, isInstall);
		m_dbType.copy ( setupProcess, isInstall);
		m_isSA.copy ( setupProcess, isInstall);
		m_sapVersion.copy ( setupProcess, isInstall);
		m_rfcDestination.copy ( setupProcess, isInstall);
		m_applicationServers.copy ( setupProcess, isInstall);
		m_clients.copy ( setupProcess, isInstall);
		// On load, the logon group is copied only if the connection type is not a custom application
		if ( isInstall )
		{
			m_connectionType.copy(setupProcess, isInstall);
			m_logonGroup.copy(setupProcess, isInstall);
		}
		else
		{
			// On load the connection type is read with CUSTOM_APPLICATION's code as the default.
			// An instance with no stored type is therefore treated as a custom application and its
			// logon group is skipped; for any other stored type the logon group is copied too.
			m_connectionType.copyFromRegistryToParameterWithDefault(setupProcess, SapConnectionType.CUSTOM_APPLICATION.getCode());
			if (  !m_connectionType.getValue().equals( SapConnectionType.CUSTOM_APPLICATION.getCode() ) )
			{
				m_logonGroup.copy(setupProcess, isInstall);
			}

		}		
	} // copy ( boolean, LoadPasswords)

	private String getInstanceRegistryPath () throws PssInternalException {
		// The cast requires the setup process to be a SetupProcessTierSap. The server and instance
		// names it reports are read again on every call.
		SetupProcessTierSap setupProcess = ( SetupProcessTierSap ) getSetupProcess ();
		String instanceServerName= setupProcess.getInstanceServerName ();
		String instanceName = setupProcess.getInstanceName ();
		
		return getInstanceRegistryPath ( instanceServerName, instanceName );
	} // getInstanceRegistryPath ()
	
	public static String getInstanceRegistryPath ( String instanceServerName, String instanceName ) throws PssInternalException {
		// For example, server srv1 and instance PRD give /registry/instances/sap/srv1/PRD. Every
		// field key and the sap-system lookup below hang off this path.
		return "/registry/instances/sap/" + instanceServerName + "/" + instanceName;
	} // getInstanceRegistryPath ( String, String )
	
	public static String getSapSystem ( DbInstance sapInstance ) throws PssInternalException {
		// Rebuilds the path from the instance's own server and name, then reads
		// general/sap-system, the key m_sapSystem writes, through the instance's proxy.
		String instanceRegistryPath = getInstanceRegistryPath ( sapInstance.getServer ().getName (), sapInstance.getName () );		
		String sapSystemPath = instanceRegistryPath + "/general/sap-system";
		
		String value = QuickRegistry.getValue ( sapSystemPath, sapInstance.getProxy () );
		
		return value;
	} // getSapSystem ( DbInstance )
	
	public void registryLoad ( LoadPasswords loadPasswords ) throws PssInternalException {
		copy ( false, loadPasswords );
	} // registryLoad ( LoadPasswords )
	
	
	//general
	private RegistryParameter m_systemName			  = new RegistryParameter ( "instance-name", getInstanceRegistryPath () + "/general/system-name" ); 
	/**
	 * Field initializers run after super(setupProcess) returns, so each one calls
	 * getInstanceRegistryPath once during construction. The setup process must already be a
	 * SetupProcessTierSap with its names set, and the keys stay fixed for the object's life.
	 */
	private RegistryParameter m_clientID			  = new RegistryParameter ( "client-id", getInstanceRegistryPath () + "/general/client-id" ); 
	/**
	 * Parameter names and registry keys need not match: the detected host name is stored as
	 * imp-host-name, and instance-name is stored as system-name.
	 */
	private RegistryParameter m_applicationServerHostName = new RegistryParameter ( "detected-application-server-host-name", getInstanceRegistryPath () + "/general/imp-host-name" ); 
	private RegistryParameter m_defaultApplicationServer = new RegistryParameter ( "default-app-server", getInstanceRegistryPath () + "/general/default-app-server" ); 
	private RegistryParameter m_applicationRoutingString  = new RegistryParameter ( "app-rout-string", getInstanceRegistryPath () + "/general/routing-string" );
	private RegistryParameter m_dbSystemNumber			  = new RegistryParameter ( "db-system-number", getInstanceRegistryPath () + "/general/db-system-number" );	
	private RegistryParameter m_systemNumber			  = new RegistryParameter ( "detected-system-number", getInstanceRegistryPath () + "/general/system-number" );
	private RegistryParameter m_passthroughSystemNumber   = new RegistryParameter ( "detected-passthru-sysno", getInstanceRegistryPath () + "/general/passthru-sysno" );
	private RegistryParameter m_passthroughHost           = new RegistryParameter ( "detected-passthru-host", getInstanceRegistryPath () + "/general/passthru-host" );
	private RegistryParameter m_sid						  = new RegistryParameter ( "detected-sid", getInstanceRegistryPath () + "/general/sid" );
	private RegistryParameter m_sapSystem				  = new RegistryParameter ( "sap-system", getInstanceRegistryPath() + "/general/sap-system" );
	private RegistryParameterBoolean m_useSapRouter       = new RegistryParameterBoolean ( "detected-use-saprouter", getInstanceRegistryPath() + "/general/use-saprouter" );
	private RegistryParameter m_sapUser                   = new RegistryParameter ( "sap-user", getInstanceRegistryPath() + "/general/username" );
	/**
	 * The only encrypted parameter, and the only one whose copy receives the LoadPasswords
	 * argument.
	 */
	private RegistryParameterEncrypted m_sapUserEncryptedPassword = new RegistryParameterEncrypted ( "sap-encrypted-password", getInstanceRegistryPath() + "/general/password", true );
	private RegistryParameter m_dbServer                  = new RegistryParameter ( "db-server", getInstanceRegistryPath() + "/general/db-server"	);
	private RegistryParameter m_isSA					  = new RegistryParameter ( "detected-is-sa", getInstanceRegistryPath() + "/general/is-sa" );
	private RegistryParameter m_detectedDbServer	  	  = new RegistryParameter ( "detected-db-server", getInstanceRegistryPath() + "/general/detected-db-server" );
	private RegistryParameter m_dbType				  	  = new RegistryParameter ( "detected-db-type", getInstanceRegistryPath() + "/general/db-type" );
	private RegistryParameter m_sapVersion				  = new RegistryParameter ( "detected-sap-ver", getInstanceRegistryPath() + "/general/sap-ver" );
	private RegistryParameter m_rfcDestination		      = new RegistryParameter ( "detected-rfc-destination", getInstanceRegistryPath() + "/general/rfc-destination" ); 	
	private RegistryParameter m_connectionType				  = new RegistryParameter ( "sap-connection-type", getInstanceRegistryPath() + "/general/connection-type" );
	private RegistryParameter m_logonGroup				  = new RegistryParameter ( "sap-logon-group", getInstanceRegistryPath () + "/general/logon-group" );
		
	/**
	 * These complex parameters live in their own subtrees beside general. app-servers is named
	 * through APP_SERVERS and clients by its literal.
	 */
	private RegistryParameterComplex m_applicationServers = new RegistryParameterComplex ( "app-servers", getInstanceRegistryPath () + "/" + APP_SERVERS );
	private RegistryParameterComplex m_clients = new RegistryParameterComplex ( "clients", getInstanceRegistryPath () + "/clients" );
	
} // class InstallerInstanceSap
