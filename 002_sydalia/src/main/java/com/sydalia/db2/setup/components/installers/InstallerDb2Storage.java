/*
 * Runs the ud-install-storage script on the server of the given storage component installation,
 * passing the tier's DB server, instance name and storage type code. It skips this when the
 * install-storage parameter is false. It extends InstallerProcessOnce rather than
 * InstallerComponent, handing only the setup process to super and keeping the component
 * installation itself. Edit repeats install; uninstall runs nothing.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerDb2Storage extends InstallerProcessOnce {

	/**
	 * Supplies both the target server and the storage type code; it is not passed to the
	 * superclass.
	 */
	ComponentInstallation m_storageInstallation;

	public InstallerDb2Storage(SetupProcess setupProcess,
			ComponentInstallation componentInstallation) throws PssInternalException {
		super(setupProcess);
		m_storageInstallation = componentInstallation;
	}

	@Override
	protected void doEdit() throws PssInternalException {
		doInstall();

	}

	@Override
	protected void doInstall() throws PssInternalException {
		SetupProcessTier setupProcess = (SetupProcessTier)getSetupProcess();
		// Checked on every install and edit, so turning the parameter off makes both a no-op while
		// the estimate stays 5.
		if(!setupProcess.getParameters().getParameterValueAsBoolean("install-storage", true))
		{
			return;
		}
		
		ScriptInput scriptInput = new ScriptInput();
	    scriptInput.setAutoInput(false);
	    scriptInput.addLine("db-server", setupProcess.getInstanceServerName());
	    scriptInput.addLine("db-instance", setupProcess.getInstanceName());
	    scriptInput.addLine("storage-type", m_storageInstallation.getComponentInstallationType().getInstallationCode().getCode());
		ScriptInstallation scriptInstallation = new ScriptInstallation(setupProcess, 
				"ud-install-storage", scriptInput, m_storageInstallation.getServer());
		scriptInstallation.invoke();
		
	}

	@Override
	protected void doUninstall() throws PssInternalException {
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return getTimeEstimationInstall();
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		// Returns 5 even though doUninstall runs nothing.
		return 5;
	}

}
