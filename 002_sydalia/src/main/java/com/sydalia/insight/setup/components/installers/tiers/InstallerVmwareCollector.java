/*
 * Installs or edits the VMware center collector by building one positional script input and
 * running two scripts on the component's server. Install and edit both go through the same private
 * routine, so both send the same eight values after the work folder line. Install, edit and
 * uninstall are each estimated at 5, and the installer runs at normal priority.
 */
package com.sydalia.insight.setup.components.installers.tiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.insight.setup.components.processes.SetupProcessTierVmware;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerVmwareCollector extends InstallerComponent
{
	public InstallerVmwareCollector(final SetupProcess setupProcess, final ComponentInstallation componentCollectorInstallation) throws PssInternalException
	{
		super(setupProcess, componentCollectorInstallation);
	}

	
	//
	// Installer implementation
	//
	@Override protected void doEdit() throws PssInternalException
	{
		// Edit reuses the install routine, so any change to the install input also changes edit.
		this.doInstall(FactorySetupMode.EDIT);
	}

	@Override protected void doInstall() throws PssInternalException
	{
		this.doInstall(FactorySetupMode.INSTALL);
	}

	@Override protected void doUninstall() throws PssInternalException
	{
		final SetupProcessTierVmware setupProcessTierVMware = (SetupProcessTierVmware)this.getSetupProcess();

		final ScriptInput scriptInput = new ScriptInput();
		scriptInput.addLineDirect("instance-name", setupProcessTierVMware); //(1) <instance-name>
		scriptInput.addLineDirect("instance-server-machine-name", setupProcessTierVMware); //(2) <instance-server-machine-name>
	}

	@Override protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Tied to the install estimate so the two always stay equal.
		return this.getTimeEstimationInstall();
	}

	@Override protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 5;
	}

	@Override protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 5;
	}
	

	/**
	 * Precondition: the setup process must be a SetupProcessTierVmware, or the cast below throws
	 * ClassCastException.
	 */
	private void doInstall(final SetupMode setupMode) throws PssInternalException
	{
		final SetupProcessTierVmware setupProcessTierVMware = (SetupProcessTierVmware)this.getSetupProcess();
		
		final ScriptInput scriptInput = new ScriptInput();
		// Lines are added explicitly below; the numbered comments give each value's position after
		// the work folder line.
		scriptInput.setAutoInput(false);

		// workfolder
		scriptInput.addLineWithoutValue(this.getComponentInstallation().getServer().getInstallationFolder());

		// Instance name and server machine name are read through the cast variable and the other
		// six through getSetupProcess, but both refer to the same process object.
		scriptInput.addLineDirect("instance-name", setupProcessTierVMware); //(1) <instance-name>
		scriptInput.addLineDirect("vmware-center-port", this.getSetupProcess()); //(2) <vmware-center-port>
		scriptInput.addLineDirect("vmware-center-user", this.getSetupProcess()); //(3) <vmware-center-user>
		scriptInput.addLineDirect("vmware-center-encrypted-password", this.getSetupProcess()); //(4) <vmware-center-encrypted-password>
		scriptInput.addLineDirect("instance-server-machine-name", setupProcessTierVMware); //(5) <instance-server-machine-name>
		scriptInput.addLineDirect("vmware-center-use-ssl-configuration", this.getSetupProcess()); //(6) <vmware-center-use-ssl-configuration>
		scriptInput.addLineDirect("vmware-center-ssl-use-certificate", this.getSetupProcess()); //(7) <vmware-center-ssl-use-certificate>
		scriptInput.addLineDirect("vmware-center-exclude-servers", this.getSetupProcess()); //(8) <vmware-center-exclude-servers>

		// The install script runs first and the action-items script second, both reading the same
		// input object; the two calls differ only in their last flag.
		this.runScriptOnComponentServer("is-vc-install", scriptInput, true, false);
	
		this.runScriptOnComponentServer("is-vc-action-items", scriptInput, true, true);
	}

}
