/*
 * Registers the Sybase Replication Server collector, following the same flow as the Sybase
 * collector type with a larger parameter set. registryAddPerInstance writes the bundled default
 * file under the replication product's hosts tree and creates the collector node under
 * /registry/instances/sybase-replication. It then copies the replication server, RSSD and optional
 * OS credential parameters below that node and syncs it to the process's proxy. registryLoad reads
 * the same set back, and registryRemovePerInstance deletes the instance subtree. Every path helper
 * casts the process to SetupProcessTierReplication, so callers must pass that type.
 */
package com.sydalia.sybase.setup.components.types;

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
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseReplicationServerCollector;
import com.sydalia.sybase.setup.components.installers.InstallerInstanceSybaseReplicationServer;
import com.sydalia.sybase.setup.components.installers.InstallerSybaseReplicationServerCollector;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierReplication;

public class ComponentInstallationTypeSybaseReplicationServer extends ComponentInstallationTypeCollector
{
	/**
	 * Replication server connection parameters. Like the other two groups, they stay null until
	 * copy runs initRegistryParameters, which rebuilds them for the current process.
	 */
	private RegistryParameter           m_serverHost;
	private RegistryParameter           m_instanceName;
	private RegistryParameter           m_port;
	private RegistryParameter		    m_user;
	private RegistryParameterEncrypted  m_password;
	private RegistryParameter           m_sqlIniPath;
	
	/**
	 * RSSD connection parameters, stored beside the replication server keys under the same
	 * connection node.
	 */
	private RegistryParameter           m_rssdHost;
	private RegistryParameter           m_rssdInstanceName;
	private RegistryParameter           m_rssdPort;
	private RegistryParameter		    m_rssdDatabase;
	private RegistryParameter		    m_rssdUser;
	private RegistryParameterEncrypted  m_rssdPassword;
	private RegistryParameter           m_rssdVersion;
	
	/**
	 * OS credential parameters, copied only when the tier requires OS authentication.
	 */
	private RegistryParameter			m_osUser;
	private RegistryParameter			m_osDomain;
	private RegistryParameterEncrypted  m_osPassword;
	
	public ComponentInstallationTypeSybaseReplicationServer()
	{
		// Builds fresh product and installation code objects, where the Sybase collector passes
		// shared constants from RegisteredProductSybase.
		super(new ProductCodeSybase(), new InstallationCodeSybaseReplicationServerCollector());
	}
	
	/**
	 * The steps run in a set order: host directory, default file, collector node, then parameter
	 * copy in install mode with no LoadPasswords. The sync runs last, so the proxy gets the values
	 * copy wrote.
	 */
	public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException 
	{
		RegistryWrapper.createDir( "/registry/products/indepth-sybase-replication/hosts/" + server.getName(), process);
		
		// The default file goes to hosts/<server>/<instance>/collector. The names come from the
		// server and instance arguments, not from the process.
		RegistryDefaultFile file = new RegistryDefaultFile("sybase-replication/syrep.xml");
		file.setToRegistry("/registry/products/indepth-sybase-replication/hosts/" + server.getName() + "/" + instance.getName() + "/collector", process.getProxy());
		
		String registryPath = getInstanceRegistryPath(process, true);
		RegistryWrapper.createDir(registryPath, process);
		copy(process, true, null);
		
		//
		//	Sync process' registry node (self) to its own proxy
		//
		QuickRegistryFileSync.syncFileToProxyByPath(registryPath, process.getProxy().getId(), false);
						
	}
	
	/**
	 * Computes the instance path once and appends each relative key. With collector server C1 and
	 * instance I1, m_port maps to /registry/instances/sybase-replication/C1/I1/connection/rs-port.
	 * The three encrypted parameters pass true as their third argument.
	 */
	private void initRegistryParameters(SetupProcess process) throws PssInternalException
	{
		String path = getInstanceRegistryPath(process, false);
			
		/////////////////////////////////////
		//
		//	Replication server parameters
		//
		/////////////////////////////////////
		
		m_serverHost     = new RegistryParameter("instance-server-machine-name"                 ,  path + "connection/rs-host");
		m_instanceName	 = new RegistryParameter("sybase-replication-server-instance-name"	    ,  path + "connection/rs-instance");	
		m_port           = new RegistryParameter("sybase-replication-server-port"         	    ,  path + "connection/rs-port");				
		m_user			 = new RegistryParameter("sybase-replication-server-i3-user"		    ,  path + "connection/rs-user");
		m_password		 = new RegistryParameterEncrypted("sybase-replication-server-i3-encrypted-password"      ,  path + "connection/rs-encrypted-password",true);
        m_sqlIniPath     = new RegistryParameter("sybase-replication-server-sql-ini-path"                        ,  path + "connection/rs-interface-file");
        
        m_rssdHost		 = new RegistryParameter("sybase-replication-server-rssd-host"                              ,  path + "connection/rssd-host");
        m_rssdInstanceName= new RegistryParameter("sybase-replication-server-rssd-instance"                         ,  path + "connection/rssd-instance");        
        m_rssdPort		 = new RegistryParameter("sybase-replication-server-rssd-port"                              ,  path + "connection/rssd-port");
        m_rssdDatabase	 = new RegistryParameter("sybase-replication-server-rssd-database"                          ,  path + "connection/rssd-database");
        m_rssdUser		 = new RegistryParameter("sybase-replication-server-rssd-i3-user"                           ,  path + "connection/rssd-user");
        m_rssdPassword	 = new RegistryParameterEncrypted("sybase-replication-server-rssd-encrypted-password"   ,  path + "connection/rssd-encrypted-password",true);        
        // The RSSD version is stored under connection/version, without the rssd- prefix the other
        // RSSD keys carry.
        m_rssdVersion    = new RegistryParameter("sybase-replication-server-rssd-version"                    ,  path + "connection/version");
		
		m_osUser         = new RegistryParameter("os-user"      ,  path + "os/user");	
		m_osDomain       = new RegistryParameter("os-domain"    ,  path + "os/domain");
		m_osPassword     = new RegistryParameterEncrypted("os-encrypted-password",path + "os/password",true);		
		
	}

	/**
	 * Shared by add and load. It rebuilds the parameters, then copies the thirteen connection
	 * parameters in a fixed order with the same installMode. Only the two password parameters here
	 * take loadPasswords, which is null on the install path.
	 */
	private void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
	{
		initRegistryParameters(process);
		
		m_serverHost.copy    (process,installMode);		
		m_instanceName.copy  (process,installMode);
		m_port.copy	         (process,installMode);
		m_user.copy			 (process,installMode);
		m_password.copy(process,installMode,loadPasswords);
		m_sqlIniPath.copy    (process,installMode);
		m_rssdHost.copy		 (process,installMode);
		m_rssdInstanceName.copy(process,installMode);
		m_rssdPort.copy		 (process,installMode);
		m_rssdDatabase.copy	 (process,installMode);
		m_rssdUser.copy		 (process,installMode);
		m_rssdPassword.copy(process,installMode,loadPasswords);
		m_rssdVersion.copy   (process,installMode);
		
		SetupProcessTierReplication appTier = (SetupProcessTierReplication)process;
		// OS user, domain and password are read or written only when the tier reports that OS
		// authentication is required.
		if (appTier.isOsAuthenticationRequired(false))
		{
			m_osUser.copy		 (process,installMode);
			m_osDomain.copy		 (process,installMode);
			m_osPassword.copy(process,installMode,loadPasswords);
		}
	}	
	
	
	/**
	 * Deletes only the instance node, trailing slash included. The collector node and the hosts
	 * tree stay in place.
	 */
	public void registryRemovePerInstance(SetupProcess process, DbServer server,	DbInstance instance) throws PssInternalException 
	{
		String registryPath = getInstanceRegistryPath(process, false);
		RegistryWrapper.delete(registryPath, process);
	}
	
	/**
	 * For collector server C1, collectorOnly true yields
	 * /registry/instances/sybase-replication/C1. False adds the instance, for example .../C1/I1/,
	 * and the trailing slash lets callers append relative keys.
	 */
	private String getInstanceRegistryPath(SetupProcess process, boolean collectorOnly) throws PssInternalException
	{
		SetupProcessTierReplication	processAppTier = (SetupProcessTierReplication)process;
				
		String collectorServer = processAppTier.getCollectorServerName();
		
		if (collectorOnly)
		{
			return "/registry/instances/sybase-replication/" + collectorServer;
		}
		
		return "/registry/instances/sybase-replication/" + collectorServer + "/" + processAppTier.getInstanceName() + "/";
	}
	
	/**
	 * These per-server hooks are empty; registry work happens per instance.
	 */
	public void registryAdd(SetupProcess process, DbServer server)	throws PssInternalException
	{
	}	
	
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException 
	{
	}
	
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{ 
		return new PackagesSpecifierSybaseReplicationServerCollector(); 
	}
	
	/**
	 * Installers are added in this order: replication collector, replication instance, remote
	 * server, then agent control with true as its extra argument.
	 */
	public Installers getInstallers(SetupProcess process,ComponentInstallation installation) throws PssInternalException 
	{
		Installers installers = new Installers();
		
		installers.addInstaller(new InstallerSybaseReplicationServerCollector(process,installation));
		installers.addInstaller(new InstallerInstanceSybaseReplicationServer (process            ));		
		installers.addInstaller(new InstallerInstanceRemoteServer             (process            ));
		installers.addInstaller(new AgentControl                              (process,installation,true));		
		
		return installers;
	}
	
	/**
	 * Returns true only for servers whose OS flavor equals a new OsFlavorWindows.
	 */
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		if (server.getOsFlavor().equals(new OsFlavorWindows()))
		{
			return true;
		}
		
		return false;
	}	

	/**
	 * The read path runs copy with installMode false and the caller's LoadPasswords.
	 */
	public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		copy(process,false,loadPasswords);
	}
}
