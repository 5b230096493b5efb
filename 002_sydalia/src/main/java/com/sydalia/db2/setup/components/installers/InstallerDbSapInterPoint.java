/*
 * Runs the ud-sap-action-items script on the component's server at install and edit, and
 * ud-restart-collector at uninstall. Each call uses the input built by
 * InstallerDb2Collector.getScriptInput with no extra lines. Install and edit estimate 0 here,
 * while InstallerDb2Collector adds 5 to its own install estimate when install-sap-inter-point is
 * true.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerDbSapInterPoint extends InstallerComponent {

	public InstallerDbSapInterPoint(SetupProcess setupProcess,
			ComponentInstallation setupCoreComponentInstallation)
			throws PssInternalException {
		super(setupProcess, setupCoreComponentInstallation);
	}

	@Override
	protected void doEdit() throws PssInternalException {
		doInstall();
	}

	@Override
	protected void doInstall() throws PssInternalException {
		ScriptInput scriptInput = InstallerDb2Collector.getScriptInput((SetupProcessTier)getSetupProcess());
		runScriptOnComponentServer("ud-sap-action-items", scriptInput,false, false);

	}

	@Override
	protected void doUninstall() throws PssInternalException {
		ScriptInput scriptInput = InstallerDb2Collector.getScriptInput((SetupProcessTier)getSetupProcess());
		// Removal only restarts the collector with the shared input; no SAP-specific uninstall
		// script runs.
		runScriptOnComponentServer("ud-restart-collector", scriptInput,false, false);
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		// The only nonzero estimate, covering the collector restart.
		return 5;
	}
	
	

}
