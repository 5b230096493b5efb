/*
 * Installs and removes the Siebel part of the SQL Server collector by running scripts on the
 * component's server. Install runs the Siebel install script with one line joining a transient
 * instance path for the collector machine to the Siebel path. It then runs an action-items script
 * given the server's installation folder. Edit reruns the whole install, and uninstall runs a
 * single removal script given the same folder under "i3-home".
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

public class InstallerSqlServerSiebelCollector extends InstallerComponent {

    public InstallerSqlServerSiebelCollector(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
	super(process, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
	doInstall();
    }

    @Override
    protected void doInstall() throws PssInternalException {
	Parameters parameters = getSetupProcess().getParameters();
	ScriptInput sqInput = new ScriptInput();
	sqInput.setAutoInput(false);
	// Builds one line of key, space and value: machine "col01" and Siebel path "C:\siebel" give
	// "/transient/instances/siebel/col01/path C:\siebel". Both parameters are read with the
	// required flag set.
	sqInput.addLineWithoutValue("/transient/instances/siebel/" + parameters.getParameterValue("collector-server-machine-name", true) + "/path " + parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_PATH, true));
	runScriptOnComponentServer("sq-siebel-install", sqInput, true, false);

	sqInput = new ScriptInput();
	sqInput.setAutoInput(false);
	// A new input replaces the first and carries only the component server's installation folder
	// as a bare line, whereas uninstall sends the same folder under the "i3-home" key.
	sqInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
	runScriptOnComponentServer("sq-siebel-action-items", sqInput, true, true);
    }

    @Override
    protected void doUninstall() throws PssInternalException {
	ScriptInput sqInput;
	sqInput = new ScriptInput();
	sqInput.setAutoInput(false);
	sqInput.addLine("i3-home", getComponentInstallation().getServer().getInstallationFolder());
	runScriptOnComponentServer("sq-sqsbl-uninstall", sqInput, true, false);
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
	return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
	return 5;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
	// The edit estimate follows the install estimate because edit reruns the full install.
	return getTimeEstimationInstall();
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException {
	return InstallerPriority.INSTALL_NORMAL;
    }
}
