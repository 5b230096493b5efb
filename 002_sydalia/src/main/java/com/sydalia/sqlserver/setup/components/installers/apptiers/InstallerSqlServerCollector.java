/*
 * Installs, edits and uninstalls the SQL Server collector component by running scripts on the
 * component's server. Install runs the collector install script with the instance name as input,
 * then handles OS authentication and queues action items; edit repeats only those last two steps.
 * Uninstall handles OS authentication first, then runs a removal script, followed by a second
 * script given the collector server's installation folder. An action item for the PPS trigger is
 * queued only when the PeopleSoft extension parameter is set. Each step casts the setup process to
 * SetupProcessTierSqlServer.
 */
package com.sydalia.sqlserver.setup.components.installers.apptiers;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.services.core.setup.SetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;

public class InstallerSqlServerCollector extends InstallerComponent {

    public InstallerSqlServerCollector(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
	super(process, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
	new SetupProcessWithOsAuthetication(getSetupProcess()).handleOsAuthentication(getComponentInstallation(), null, false);
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	addActionItems(process);
    }

    @Override
    protected void doInstall() throws PssInternalException {
	ScriptInput input = getInstallationScriptInput();
	// The install script runs first, so OS authentication handling and the action items follow
	// only if it returns without throwing.
	runScriptOnComponentServer("sq-install-collector", input, true, false);
	new SetupProcessWithOsAuthetication(getSetupProcess()).handleOsAuthentication(getComponentInstallation(), null, false);
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	addActionItems(process);
    }

    /**
     * Reports whether a component of the given type is installed on the collector server by
     * looking up its installation record by product and installation code; a null result means not
     * installed.
     */
    protected boolean isComponentInstalled(ComponentInstallationType componentType) throws PssInternalException {
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	DbInstallation dbInstallationCollector = DbInstallation.loadByServerProductAndType(process.getCollectorDbServer(), componentType.getProductCode(), componentType.getInstallationCode(), true, false);
	if (dbInstallationCollector == null) {
	    return false;
	} else {
	    return true;
	}
    }

    private void addActionItems(SetupProcessTierSqlServer process) throws PssInternalException {
	Parameters parameters = process.getParameters();
	// This is the same parameter that InstallerInstanceSqlServer checks when deciding whether to
	// install the PeopleSoft extension.
	if (parameters.getParameterValueAsBoolean("install-psoft-extension", true)) {
	    UiMessage uiMessage = new UiMessage(17632, "install PPS trigger");
	    ActionItem actionItem = new ActionItem(getComponentInstallation(), getSetupProcess(), uiMessage);
	    // The item is appended to the process's action item list, so each install or edit run adds
	    // another one.
	    getSetupProcess().getActionItems().add(actionItem);
	}
    }

    @Override
    protected void doUninstall() throws PssInternalException {
	// Here authentication is handled before any script runs, whereas install handles it after its
	// script.
	new SetupProcessWithOsAuthetication(getSetupProcess()).handleOsAuthentication(getComponentInstallation(), null, false);
	ScriptInput inputCollector = getInstallationScriptInput();
	runScriptOnComponentServer("sq-sqcol-uninstall", inputCollector, true, false);
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	// A new input replaces the instance-name input and carries only an "i3-home" line holding the
	// collector server's installation folder.
	inputCollector = new ScriptInput();
	inputCollector.setAutoInput(false);
	String i3Home = process.getCollectorDbServer().getInstallationFolder();
	inputCollector.addLine("i3-home", i3Home);
	runScriptOnComponentServer("sq-sqcol-uninstall-action-items", inputCollector, true, true);
    }

    private ScriptInput getInstallationScriptInput() throws PssInternalException {
	SetupProcessTierSqlServer process = (SetupProcessTierSqlServer) getSetupProcess();
	ScriptInput input = new ScriptInput();
	// Auto input is off and the input holds one bare line with the instance name; install and the
	// first uninstall script both use this input.
	input.setAutoInput(false);
	input.addLineWithoutValue(process.getInstanceName());
	return input;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
	// Edit runs no script and is estimated at 0, against 5 for install and 10 for uninstall.
	return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
	return 5;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
	return 10;
    }

    @Override
    protected InstallerPriority getPriority() {
	return InstallerPriority.INSTALL_NORMAL;
    }
}
