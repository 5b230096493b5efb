/*
 * Installs, reinstalls and uninstalls a per-instance collector by running setup scripts on the
 * database server where the SAP focal component is installed. Install and edit share one helper
 * that syncs the proxy, builds manual script input from the SAP tier process's instance server
 * name, instance name, mode and allocated instance id, and then invokes the cache-update script.
 * Uninstall skips the proxy sync and runs a separate script that receives only the instance id.
 * Every path casts the setup process to SetupProcessTierSap.
 */
package com.sydalia.sap.setup.components.installers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.processes.SetupProcessTierSap;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;

public class InstallerSapCollectorPerInstance extends InstallerComponent
{

	@Override
	protected void doInstall()
		throws PssInternalException
	{
		// A fresh install tells the shared script to run in INSTALL mode.
		runUpdateCacheScript("INSTALL");
	}

	@Override
	protected void doEdit()
		throws PssInternalException
	{
		// An edit reuses the install script but passes REINSTALL, so only the mode value differs
		// between the two paths.
		runUpdateCacheScript("REINSTALL");
	}

	/**
	 * Shared by install and edit; the mode string is forwarded unchanged as the install-mode input
	 * line.
	 */
	private void runUpdateCacheScript(String mode)
		throws PssInternalException
	{
		// Make sure the proxy is synced before running the script on the focal server.
		SyncProxy.syncToProxyStandard(getSetupProcess().getProxy().getId());

		// The cast throws ClassCastException if this installer is attached to any process other
		// than the SAP tier process.
		SetupProcessTierSap processAppTier = (SetupProcessTierSap)getSetupProcess();
		DbServer focalServer = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// With instance server srv1 and instance PRD, the value becomes
		// /registry/instances/sap/srv1/PRD.
		input.addLine(
			"registry-path",
			"/registry/instances/sap/" +
			processAppTier.getInstanceServerName() +
			"/" +
			processAppTier.getInstanceName());
		input.addLine("install-mode", mode);
		input.addLine("instance-id", processAppTier.getAllocatedInstanceId(true));
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), "sp-sap-update-cache", input, focalServer);
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}

	@Override
	protected void doUninstall()
		throws PssInternalException
	{
		SetupProcessTierSap processAppTier = (SetupProcessTierSap)getSetupProcess();
		DbServer focalServer = RegisteredProductSap.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());

		ScriptInput input = new ScriptInput();
		input.setAutoInput(false);
		// The uninstall script reads the id under instance_id with an underscore, while the update
		// script reads instance-id with a hyphen, so each key must match its own script.
		input.addLine("instance_id", processAppTier.getAllocatedInstanceId(true));
		ScriptInstallation script = new ScriptInstallation(getSetupProcess(), "sp-spsid-uninstall", input, focalServer);
		script.setOldStdoutFormat(true, false);
		script.invoke();
	}

	public InstallerSapCollectorPerInstance(SetupProcess setupProcess, ComponentInstallation componentInstallation)
		throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	@Override
	protected int getTimeEstimationInstall()
		throws PssInternalException
	{
		// Install, uninstall and edit each report the same fixed estimate of 5.
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall()
		throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationEdit()
		throws PssInternalException
	{
		return 5;
	}

	@Override
	protected InstallerPriority getPriority()
		throws PssInternalException
	{
		// This priority decides where the collector runs relative to other installers in the same
		// setup.
		return InstallerPriority.COMMIT_INSTALL_COLLECTOR;
	}

}
