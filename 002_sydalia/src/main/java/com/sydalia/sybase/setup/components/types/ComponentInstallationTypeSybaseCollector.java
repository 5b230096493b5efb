/*
 * Registers the Sybase collector component. For each monitored instance it writes a default
 * collector file under the product's hosts tree and creates the collector node under
 * /registry/instances/sybase. It then fills in connection parameters and optional OS credential
 * parameters below that node, and syncs the node to the process's proxy. registryLoad reads the
 * same parameters back through the shared copy path, and registryRemovePerInstance deletes the
 * instance subtree. Both private helpers cast the process to SetupProcessTierSybase, so every
 * per-instance entry point needs that process type.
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
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseCollector;
import com.sydalia.sybase.setup.components.installers.InstallerInstanceSybase;
import com.sydalia.sybase.setup.components.installers.InstallerSybaseCollector;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierSybase;

public class ComponentInstallationTypeSybaseCollector extends ComponentInstallationTypeCollector
{
	/**
	 * initRegistryParameters rebuilds these holders on every copy, because their paths depend on
	 * the process's collector server and instance. They stay null until the first copy.
	 */
	private RegistryParameter           m_port;
	private RegistryParameter		    m_user;
	private RegistryParameterEncrypted  m_password;
	private RegistryParameter           m_version;	
	private RegistryParameter			m_osUser;
	private RegistryParameter			m_osDomain;
	private RegistryParameterEncrypted  m_osPassword;		
	
	public ComponentInstallationTypeSybaseCollector()
	{
		super(RegisteredProductSybase.PRODUCT_CODE,RegisteredProductSybase.INSTALLATION_COLLECTOR);
	}
	
	/**
	 * The steps run in a set order. The collector node is created before copy writes parameters
	 * beneath it. The sync runs last, so the proxy gets the values copy has just written. Here
	 * copy runs in install mode with no LoadPasswords.
	 */
	public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException 
	{
		RegistryWrapper.createDir( "/registry/products/indepth-sybase/hosts/" + server.getName(), process);
		
		// The bundled sybase/sycol.xml default goes to hosts/<server>/<instance>/collector. The
		// names come from the server and instance arguments, not from the process.
		RegistryDefaultFile file = new RegistryDefaultFile("sybase/sycol.xml");
		file.setToRegistry("/registry/products/indepth-sybase/hosts/" + server.getName() + "/" + instance.getName() + "/collector", process.getProxy());
		
		String registryPath = getInstanceRegistryPath(process, true);
		RegistryWrapper.createDir(registryPath, process);
		copy(process, true, null);
		
		//
		//	Sync process' registry node (self) to its own proxy
		//
		QuickRegistryFileSync.syncFileToProxyByPath(registryPath, process.getProxy().getId(), false);
						
	}
	
	/**
	 * Deletes only the instance node, for example /registry/instances/sybase/C1/I1/. The collector
	 * node and the hosts tree written on add are left in place.
	 */
	public void registryRemovePerInstance(SetupProcess process, DbServer server,	DbInstance instance) throws PssInternalException 
	{
		String registryPath = getInstanceRegistryPath(process, false);
		RegistryWrapper.delete(registryPath, process);
	}
	
	/**
	 * With collector server C1 and instance I1, true gives /registry/instances/sybase/C1 and false
	 * gives /registry/instances/sybase/C1/I1/. The trailing slash lets callers append relative
	 * keys such as connection/user.
	 */
	private String getInstanceRegistryPath(SetupProcess process, boolean collectorOnly) throws PssInternalException
	{
		SetupProcessTierSybase	processAppTier = (SetupProcessTierSybase)process;
				
		String collectorServer = processAppTier.getCollectorServerName();
		String path = "/registry/instances/sybase/" + collectorServer;
		
		if (collectorOnly)
		{
			return path;
		}
		
		path += "/" + processAppTier.getInstanceName() + "/";
		return path;
	}
	
	/**
	 * Pairs each parameter's key name with its location under the instance node; for example,
	 * m_port maps to .../C1/I1/connection/instance-port. The two encrypted parameters pass true as
	 * a third argument.
	 */
	private void initRegistryParameters(SetupProcess process) throws PssInternalException
	{
			
		/////////////////////////////////////
		//
		//		Sybase server parameters
		//
		/////////////////////////////////////
			
		m_port      = new RegistryParameter("sybase-port" 		    			,  getInstanceRegistryPath(process, false) + "connection/instance-port");		
		m_user		= new RegistryParameter("sybase-i3-user"                     ,  getInstanceRegistryPath(process, false) + "connection/user");
		m_password	= new RegistryParameterEncrypted("sybase-i3-encrypted-password" ,  getInstanceRegistryPath(process, false) + "connection/password",true);
		m_version	= new RegistryParameter("sybase-version"						,  getInstanceRegistryPath(process, false) + "connection/version");
						
		m_osUser				= new RegistryParameter("os-user"                     ,  getInstanceRegistryPath(process, false) + "os/user");	
		m_osDomain				= new RegistryParameter("os-domain"                   ,  getInstanceRegistryPath(process, false) + "os/domain");	
		m_osPassword			= new RegistryParameterEncrypted("os-encrypted-password" ,  getInstanceRegistryPath(process, false) + "os/password",true);
		
					
	}	
	
	/**
	 * The read path copies the same parameter set with installMode false. The caller's
	 * LoadPasswords goes to the encrypted parameters.
	 */
	public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException
	{
		copy(process, false, loadPasswords);
	}
	
	
	/**
	 * Shared by add and load. The parameters are rebuilt first, then each is copied with the same
	 * installMode. Only the two encrypted ones also take loadPasswords, which is null on the
	 * install path.
	 */
	private void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException
	{				
		initRegistryParameters(process);
		
		m_port.copy(process,installMode);
		m_user.copy(process,installMode);			
		m_password.copy(process,installMode,loadPasswords);
		m_version.copy(process,installMode);
		
		SetupProcessTierSybase	appTierSybase = (SetupProcessTierSybase)process;
		// OS user, domain and password are written or loaded only when the tier reports that OS
		// authentication is required.
		if (appTierSybase.isOsAuthenticationRequired(false))
		{
			m_osUser.copy(process,installMode);
			m_osDomain.copy(process,installMode);
			m_osPassword.copy(process,installMode,loadPasswords);
		}
	}
	
	/**
	 * These per-server hooks are empty; all registry work for this component happens per instance.
	 */
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
	}
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException 
	{
	}
	
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{ 
		return new PackagesSpecifierSybaseCollector(); 
	}
	
	/**
	 * Installers are added in this order: Sybase collector, instance, remote server, then agent
	 * control with true as its extra argument.
	 */
	public Installers getInstallers(SetupProcess process,ComponentInstallation installation) throws PssInternalException 
	{
		Installers installers = new Installers();
		
		installers.addInstaller(new InstallerSybaseCollector     (process,installation));
		installers.addInstaller(new InstallerInstanceSybase      (process            ));		
		installers.addInstaller(new InstallerInstanceRemoteServer(process            ));
		installers.addInstaller(new AgentControl                 (process,installation,true));
		
		return installers;
	}
	
	/**
	 * Returns true only when the server's OS flavor equals a new OsFlavorWindows; any other flavor
	 * gives false.
	 */
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		if (server.getOsFlavor().equals(new OsFlavorWindows()))
		{
			return true;
		}
		
		return false;
	}		
}
