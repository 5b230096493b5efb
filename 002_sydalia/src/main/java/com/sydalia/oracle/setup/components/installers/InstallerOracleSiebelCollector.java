/*
 * Installs and removes the collector integration driven by the SetupProcessTierSiebel parameters,
 * using script pairs on the component server. Install first runs the install script with the
 * gateway, enterprise, user, password and path lines. It then runs the action items script with
 * only the component server's installation folder. Uninstall runs the uninstall script and then
 * the uninstall action items script, both with the installation-folder input. Edit repeats the
 * full install.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

public class InstallerOracleSiebelCollector extends InstallerComponent {

    public InstallerOracleSiebelCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
        // Edit runs both install scripts again with the current parameters.
        doInstall();
    }

    @Override
    protected void doInstall() throws PssInternalException {
        Parameters parameters = getSetupProcess().getParameters();

        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLine("gateway-server", parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER, true));
        // The enterprise-name line is taken from the generic instance-name parameter.
        scriptInput.addLine("enterprise-name", parameters.getParameterValue("instance-name", true));
        scriptInput.addLine("username", parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_USER, true));
        scriptInput.addLine("password", parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_ENCRYPTED_PASSWORD, true));
        scriptInput.addLine("path", parameters.getParameterValue(SetupProcessTierSiebel.PARAMETER_SIEBEL_PATH, true));

        // The install script must finish before the action items script below, which runs second.
        runScriptOnComponentServer("or-siebel-install", scriptInput, true, false);

        // A fresh input replaces the first one, so the action items script receives only the
        // installation folder and none of the credentials.
        scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());

        runScriptOnComponentServer("or-siebel-action-items", scriptInput, true, true);
    }

    @Override
    protected void doUninstall() throws PssInternalException {
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        // A single input object holding only the installation folder serves both uninstall
        // scripts.
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());

        runScriptOnComponentServer("or-siebel-uninstall", scriptInput, true, false);
        // The action items uninstall runs after the main uninstall and passes true for both flags.
        runScriptOnComponentServer("or-siebel-uninstall-action-items", scriptInput, true, true);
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
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 10;
    }
}
