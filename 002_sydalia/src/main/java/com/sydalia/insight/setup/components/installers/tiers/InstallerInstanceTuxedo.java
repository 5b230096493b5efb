/*
 * Writes, removes and reloads registry entries for a Tuxedo instance under
 * /registry/instances/tuxedo/<server>/<instance>. Adding creates that directory, copies five
 * Tuxedo setup parameters into it, optionally prepares the host entry used for network monitoring,
 * and then syncs to the proxy. Editing reruns add, and loading copies the same five with install
 * mode off.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.processes.SetupProcessTierTuxedo;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceTuxedo extends InstallerInstance {
	
	/**
	 * Initialized after super(setupProcess) returns. The path cast requires a
	 * SetupProcessTierLocal, and registryAdd also casts to SetupProcessTierTuxedo when
	 * install-network is on.
	 */
	private RegistryParameter m_tuxedoDomain = new RegistryParameter("tuxedo-domain", getInstanceRegistryPath() + "/tux_domain/");
	private RegistryParameter m_tuxedoDirectory = new RegistryParameter("tuxedo-directory", getInstanceRegistryPath() + "/tux_dir/");
	private RegistryParameter m_tuxedoVersion = new RegistryParameter("tuxedo-version", getInstanceRegistryPath() + "/tux_version/");
	private RegistryParameter m_tuxedoConfigFile = new RegistryParameter("tuxedo-config-file", getInstanceRegistryPath() + "/tux_config/");
	private RegistryParameter m_tuxedoUserId = new RegistryParameter("tuxedo-user-id", getInstanceRegistryPath() + "/tux_uid/");
	
	public InstallerInstanceTuxedo(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	
	
	public void registryAdd() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.createDir(registryPath, getSetupProcess());
		
		copy(true);
		
		// A missing install-network defaults to false, which skips the host entry. When true, this
		// writes the same queue size of 100 under the Insight hosts path that the generic-instance
		// installer writes in dynamic mode, and syncs the host path before the instance path.
		boolean installNetwork = getParameters().getParameterValueAsBooleanWithDefault("install-network", false);
		if (installNetwork) {
			String insightProductsPath = InstallerInstanceOther.INSIGHT_HOSTS_PATH + ((SetupProcessTierTuxedo)getSetupProcess()).getInstanceServerName();
			RegistryWrapper.createDir(insightProductsPath, getSetupProcess());
			RegistryWrapper.setValue(insightProductsPath + InstallerInstanceOther.INSIGHT_PCS_DYP_QUEUE_SIZE_PATH_SUFFIX, "100", getSetupProcess());
			QuickRegistryFileSync.syncFileToProxyByPath(insightProductsPath, getSetupProcess().getProxy().getId(), false);
		}
		
		QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(), false);
	}
	
	
	public void registryRemove() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.delete(registryPath, getSetupProcess());
	}
	
	
	/**
	 * Edit reruns add, so the host entry is written again only if install-network is still true,
	 * and it is never deleted here.
	 */
	public void registryEdit() throws PssInternalException {
		registryAdd();
	}
	
	
	public void registryLoad() throws PssInternalException {
		copy(false);
	}
	
	
	private void copy(boolean installMode) throws PssInternalException {
		m_tuxedoDomain.copy(getSetupProcess(), installMode);
		m_tuxedoDirectory.copy(getSetupProcess(), installMode);
		m_tuxedoVersion.copy(getSetupProcess(), installMode);
		m_tuxedoConfigFile.copy(getSetupProcess(), installMode);
		m_tuxedoUserId.copy(getSetupProcess(), installMode);
	}
	
	
	private String getInstanceRegistryPath() throws PssInternalException {
		SetupProcessTier processAppTier = (SetupProcessTierLocal)getSetupProcess();
		String server = processAppTier.getInstanceServerName();
		String instance = processAppTier.getInstanceName();
		// Example: server app01 and instance T1 give /registry/instances/tuxedo/app01/T1.
		return "/registry/instances/tuxedo/" + server + "/" + instance;
	}
}
