/*
 * Runs the ud-instance-install-actions script on the component's server with the same input the
 * DB2 collector installer builds, and repeats it on edit; uninstall does nothing and estimates 0.
 * Its priority is INSTALL_BELOW_NORMAL, against INSTALL_ABOVE_NORMAL for InstallerDb2Collector.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerDb2CollectorActionItems extends InstallerComponent {

	/**
	 * Read from the same registry key as InstallerDb2Collector, so both send the same
	 * manual-schema-install value to their scripts.
	 */
	private boolean m_manualSchema;
	
	public InstallerDb2CollectorActionItems(SetupProcess setupProcess,
			ComponentInstallation setupCoreComponentInstallation)
			throws PssInternalException {
		super(setupProcess, setupCoreComponentInstallation);
		m_manualSchema = RegistryWrapper.getValueBoolean("/registry/products/infrastructure/setup/manual-schema-settings/manual-db2", getSetupProcess());
	}

	@Override
	protected void doEdit() throws PssInternalException {
		doInstall();

	}

	@Override
	protected void doInstall() throws PssInternalException {
		ScriptInput scriptInput = InstallerDb2Collector.getScriptInput((SetupProcessTier)getSetupProcess());
		SetupProcessTier setupProcessTier = (SetupProcessTier)getSetupProcess();
		// InstallerDb2Collector.addDb2ParameterLine is private, so the cluster type line is built
		// here directly from the parameter.
		scriptInput.addLine("db2-cluster-type", 
				setupProcessTier.getParameters().getParameterValue("db2-cluster-type", true));
		scriptInput.addLine(InstallerDb2Collector.PARAMETER_DB2_MANUAL_SCHEMA_INSTALL, m_manualSchema);
		runScriptOnComponentServer("ud-instance-install-actions", scriptInput, false, false);

	}

	@Override
	protected void doUninstall() throws PssInternalException {
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		return InstallerPriority.INSTALL_BELOW_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		// Edit reruns doInstall, so it gets the same estimate of 5.
		return 5;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 0;
	}

}
