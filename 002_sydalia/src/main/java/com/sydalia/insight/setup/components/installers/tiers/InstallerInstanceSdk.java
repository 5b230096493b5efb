/*
 * Writes and removes registry entries for an SDK-based instance whose path segment comes from the
 * technology code given at construction. Adding creates the instance directory, copies the
 * collector server, instance name and instance server parameters, plus the library version and
 * path for ARM technologies, then syncs to the proxy. Editing reruns add, and loading copies the
 * same set with install mode off.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceSdk extends InstallerInstance {
	
	private TechnologyCodeSdk m_technologyCode;
	
	private RegistryParameter m_armVersion;
	private RegistryParameter m_armLibrary;
	private RegistryParameter m_sdkCollectorServer;
	
	private RegistryParameter m_sdkInstanceName;
	private RegistryParameter m_sdkInstanceServer;
	
	
	/**
	 * m_technologyCode is assigned before init() because the paths built there include its code.
	 * With inline field initializers it would still be null at that point.
	 */
	public InstallerInstanceSdk(SetupProcess setupProcess, TechnologyCodeSdk technologyCode) throws PssInternalException {
		super(setupProcess);
		m_technologyCode = technologyCode;
		init();
	}
	
	
	protected void registryAdd() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.createDir(registryPath, getSetupProcess());
		
		copy(true);
		
		QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(), false);
	}
	
	
	protected void registryEdit() throws PssInternalException {
		registryAdd();
	}
	
	
	protected void registryRemove() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.delete(registryPath, getSetupProcess());
	}
	
	
	private void init() throws PssInternalException {
		m_armVersion = new RegistryParameter("sdk-library-version", getInstanceRegistryPath() + "/sdk_version/");
		m_armLibrary = new RegistryParameter("sdk-library-path", getInstanceRegistryPath() + "/sdk_library/");
		m_sdkCollectorServer = new RegistryParameter("collector-server-machine-name", getInstanceRegistryPath() + "/collection_server/");
		
		m_sdkInstanceName = new RegistryParameter("instance-name", getInstanceRegistryPath() + "/instance_name/");
		m_sdkInstanceServer = new RegistryParameter("instance-server-machine-name", getInstanceRegistryPath() + "/instance_server/");
	}
	
	
	public void registryLoad() throws PssInternalException {
		copy(false);
	}
	
	
	private void copy(boolean installMode) throws PssInternalException {
		// Only ARM technologies store the library version and path; other SDK technologies skip
		// both keys on add and on load.
		if (m_technologyCode.isArmTechnology()) {
			m_armVersion.copy(getSetupProcess(), installMode);
			m_armLibrary.copy(getSetupProcess(), installMode);
		}
		m_sdkCollectorServer.copy(getSetupProcess(), installMode);
		
		m_sdkInstanceName.copy(getSetupProcess(), installMode);
		m_sdkInstanceServer.copy(getSetupProcess(), installMode);
	}
	
	
	private String getInstanceRegistryPath() throws PssInternalException {
		SetupProcessTier processAppTier = (SetupProcessTier)getSetupProcess();
		String server = processAppTier.getInstanceServerName();
		String instance = processAppTier.getInstanceName();
		// Example: code <code>, server app01 and instance I1 give
		// /registry/instances/<code>/app01/I1.
		return  "/registry/instances/" + m_technologyCode.getCode() + "/" + server + "/" + instance;
	}
}
