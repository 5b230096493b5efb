/*
 * Runs one action items script on the component server, with connection and login lines for the
 * oracle-sap parameters. The input is built from the component server's name and from process
 * parameters. Edit reruns the same script with the current parameters, and uninstall runs nothing.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerOracleSap extends InstallerComponent {
    
    public InstallerOracleSap(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doInstall() throws PssInternalException {
        Parameters parameters = getSetupProcess().getParameters();
        
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        // The db-server value is the component installation's server name, not a parameter.
        scriptInput.addLine("db-server", getComponentInstallation().getServer().getName());
        scriptInput.addLine("db-instance", parameters.getParameterValue("instance-name", true));
        scriptInput.addLine("default-app-server", parameters.getParameterValue("oracle-sap-default-application-server", true));
        scriptInput.addLine("system-number", parameters.getParameterValue("oracle-sap-system-number", true));
        scriptInput.addLine("username", parameters.getParameterValue("oracle-sap-user", true));
        // The encrypted password parameter is added through addPasswordLine; the other values are
        // added as plain lines.
        scriptInput.addPasswordLine("password", parameters.getParameterValue("oracle-sap-encrypted-password", true));
        scriptInput.addLine("client-id", parameters.getParameterValue("oracle-sap-client-id", true));
        
        // Each install or edit rebuilds the whole input from the current parameters before
        // running.
        runScriptOnComponentServer("or-sap-action-items", scriptInput, true, true);
    }

    @Override
    protected void doEdit() throws PssInternalException {
        // Edit has no separate logic, so any parameter change resends every line.
        doInstall();
    }
    

    /**
     * Uninstall has no script to run, which matches the uninstall estimate of 0.
     */
    @Override
    protected void doUninstall() throws PssInternalException {
        // nothing to do
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        return 5;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 0;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        return getTimeEstimationInstall();
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException {
        return InstallerPriority.INSTALL_NORMAL;
    }
}
