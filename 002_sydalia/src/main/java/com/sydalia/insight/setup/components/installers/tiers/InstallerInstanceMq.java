/*
 * Writes, removes and reloads the registry entries of a message-queue instance under a path keyed
 * by server and instance name. Adding creates the instance directory and an empty network/ports
 * entry, then applies defaults from an XML file. It then copies three setup parameters into their
 * keys and syncs to the proxy. Editing reruns add, and loading copies the same parameters with
 * install mode off.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierLocal;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class InstallerInstanceMq extends InstallerInstance {
	
	/**
	 * These initializers run after super(setupProcess) returns, so the path can read the setup
	 * process. The process must be a SetupProcessTierLocal, or the cast in getInstanceRegistryPath
	 * throws ClassCastException.
	 */
	private RegistryParameter m_mqHomeDirectory = new RegistryParameter("mq-home-directory", getInstanceRegistryPath() + "/mq_home/");
	private RegistryParameter m_mqLibrary = new RegistryParameter("mq-library", getInstanceRegistryPath() + "/mq_lib/");
	private RegistryParameter m_mqQueueManager = new RegistryParameter("mq-queue-manager-name", getInstanceRegistryPath() + "/mq_qmgr_name/");
	
	public InstallerInstanceMq(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}
	

	public void registryAdd() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.createDir(registryPath, getSetupProcess());
		
		registryPath += "/" + "network";
		registryPath += "/" + "ports";
		
		RegistryWrapper.setValue(registryPath, "", getSetupProcess());

		(new RegistryDefaultFile("mq" + File.separator + "mq_instance.xml")).setToRegistry(getInstanceRegistryPath(), getSetupProcess().getProxy());

		// Runs after the default file has been applied, in install mode (true); registryLoad
		// copies the same three parameters with false.
		copy(true);

		// Syncs registryPath as built above, which at this point ends in /network/ports.
		QuickRegistryFileSync.syncFileToProxyByPath(registryPath, getSetupProcess().getProxy().getId(), false);
	}
	

	
	public void registryRemove() throws PssInternalException {
		String registryPath = getInstanceRegistryPath();
		RegistryWrapper.delete(registryPath, getSetupProcess());
	}
	
	
	public void registryEdit() throws PssInternalException {
		registryAdd();
	}
	
	
	public void registryLoad() throws PssInternalException {
		copy(false);
	}
	
	
	private void copy(boolean installMode) throws PssInternalException {
		m_mqHomeDirectory.copy(getSetupProcess(), installMode);
		m_mqLibrary.copy(getSetupProcess(), installMode);
		m_mqQueueManager.copy(getSetupProcess(), installMode);
	}
	
	
	private String getInstanceRegistryPath() throws PssInternalException {
		SetupProcessTier processAppTier = (SetupProcessTierLocal)getSetupProcess();
		String server = processAppTier.getInstanceServerName();
		String instance = processAppTier.getInstanceName();
		// Example: server app01 and instance QM1 give /registry/instances/mq/app01/QM1.
		return "/registry/instances/mq/" + server + "/" + instance;
	}
}
