/*
 * Describes the VMware center collector type and the connection settings it keeps in the registry.
 * Six registry parameters (port, user, encrypted password, excluded servers, SSL flag and
 * client-certificate flag) are rebuilt by initRegistryParameters under the instance path that
 * SetupProcessTierVmware gives for the process. copy then calls each parameter's copy in one of
 * two modes. Install mode runs when an instance is added, followed by a sync of that path to the
 * process's proxy. Load mode, with the caller's LoadPasswords, runs when the registry is loaded.
 * Server add writes the VC technology defaults.
 */
package com.sydalia.insight.setup.components.types;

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
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.InsightRegistryDefaults;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.insight.setup.components.installers.tiers.InstallerInstanceVc;
import com.sydalia.insight.setup.components.installers.tiers.InstallerVmwareCollector;
import com.sydalia.insight.setup.components.processes.SetupProcessTierVmware;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeVmwareCollector extends ComponentInstallationTypeCollector {

	/**
	 * These fields are set only in initRegistryParameters and stay null until the first copy. Each
	 * copy rebuilds them for the current process's path before using them.
	 */
	private RegistryParameterInt 		m_port;
	private RegistryParameter 			m_user;
	private RegistryParameterEncrypted 	m_password;
	private RegistryParameterComplex	m_excludeServers;
	private RegistryParameterBoolean    m_useSsl;
	private RegistryParameterBoolean    m_useClientCertificate;
	
	public ComponentInstallationTypeVmwareCollector() {
		super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_VMWARE_CENTER);
	}
	
	@Override
	public void registryAddPerInstance(SetupProcess a_process,
			DbServer a_server, DbInstance a_instance)
			throws PssInternalException {
		// The instance directory is created first, and the sync of the same path comes only after
		// every parameter has been copied.
		String path = SetupProcessTierVmware.getRegistryInstance(a_process);
		RegistryWrapper.createDir(path, a_process);
		
		// Install mode with no LoadPasswords, so the password parameter receives null here.
		copy(a_process, true, null);
		
		// Syncs the instance path to the proxy whose id comes from the process.
		QuickRegistryFileSync.syncFileToProxyByPath(path, a_process.getProxy().getId(), false);
	}

	@Override
	public void registryLoad(SetupProcess a_process, LoadPasswords a_loadPasswords) throws PssInternalException 
	{
		// Load mode passes the caller's LoadPasswords through to the encrypted password parameter;
		// no directory is created and no sync follows.
		copy(a_process, false, a_loadPasswords);
	}

	@Override
	public void registryRemovePerInstance(SetupProcess a_process,
			DbServer a_server, DbInstance a_instance)
			throws PssInternalException {
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{
		return new PackagesSpecifierInsightAgent();
	}

	@Override
	public Installers getInstallers(SetupProcess a_process, ComponentInstallation a_componentInstallation) throws PssInternalException 
	{
		// Four installers are added in a fixed order: VMware collector, VC instance, remote server
		// instance, then agent control. Only the first and last receive the installation.
		Installers installers = new Installers();
        installers.addInstaller(new InstallerVmwareCollector(a_process, a_componentInstallation));
        installers.addInstaller(new InstallerInstanceVc(a_process));
        installers.addInstaller(new InstallerInstanceRemoteServer(a_process));
        installers.addInstaller(new AgentControl(a_process, a_componentInstallation, true));
        return installers;
	}

	@Override
	public boolean isServerValid(DbServer a_server)
			throws PssInternalException 
	{
		return true;
	}

	@Override
	public void registryAdd(SetupProcess a_process, DbServer a_server)
			throws PssInternalException 
	{
		// Server-level defaults use the fixed VC technology constant.
		new InsightRegistryDefaults(a_server).setTechnologyDefaults(RegisteredProductInsight.TECHNOLOGY_VC);
	}

	@Override
	public void registryRemove(SetupProcess a_process, DbServer a_server)
			throws PssInternalException 
	{
	}
	
	private void copy(SetupProcess a_process, boolean a_installMode, LoadPasswords a_loadPasswords) throws PssInternalException {
	    
		// Rebuilding first binds every parameter to this process's registry path, so a call for a
		// different process never reuses an earlier path.
		initRegistryParameters(a_process);
		
		m_port.copy(a_process, a_installMode);
		m_user.copy(a_process, a_installMode);
		// Only the password takes the LoadPasswords argument; in install mode it is null.
		m_password.copy(a_process, a_installMode, a_loadPasswords);
		m_excludeServers.copy(a_process, a_installMode);
		m_useSsl.copy(a_process, a_installMode);
		m_useClientCertificate.copy(a_process, a_installMode);
	}
	
	private void initRegistryParameters(SetupProcess a_process) throws PssInternalException {
	    
		// Keys are formed by plain concatenation with no separator added here. A path P gives the
		// port key P followed directly by port.
		String path = SetupProcessTierVmware.getRegistryInstance(a_process);
		
		// Each parameter pairs a name string with its registry key under the instance path.
		m_port = new RegistryParameterInt("vmware-center-port", path + "port");	
		m_user = new RegistryParameter("vmware-center-user", path + "user");
		m_password = new RegistryParameterEncrypted("vmware-center-encrypted-password", path + "password", true);
		m_excludeServers = new RegistryParameterComplex("vmware-center-exclude-servers", path + "excludeServers");
		m_useSsl = new RegistryParameterBoolean("vmware-center-use-ssl-configuration",path + "use-ssl");
		m_useClientCertificate = new RegistryParameterBoolean("vmware-center-ssl-use-certificate",path + "use-client-certificate");
	}
}
