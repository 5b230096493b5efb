/*
 * Runs the collector's follow-up scripts after the schema work. Install and edit share one path.
 * The instance action items script runs first. The extension script runs next, but only when
 * install-psoft-extension is true and, in edit mode, only when it was false before the edit.
 * Uninstall reuses the collector's manual-schema check to skip everything. Otherwise it sends the
 * installation folder and the installation hash to an uninstall script on the focal server.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Collector component for to do action items after install 
 */
public class InstallerOracleCollectorActionItems extends InstallerComponent {

    /**
     * Constructor by process and installation
     * 
     * @param setupProcess
     * @param componentInstallation
     * @throws PssInternalException
     */
    public InstallerOracleCollectorActionItems(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
        // Edit reruns the install path. peoplesoftActionItems checks the mode so the extension
        // script is not run again when the extension was already on before the edit.
        doInstall(); // same logic
    }

    @Override
    protected void doInstall() throws PssInternalException {
        // first setup instance service
        instanceActionItems();
        
        // and then extension in server
        peoplesoftActionItems();
    }

    /**
     * Run script setup extension in server, depends on mode and params
     * 
     * @throws PssInternalException
     */
    private void peoplesoftActionItems() throws PssInternalException {
        
        Parameters parameters = getSetupProcess().getParameters();
        // A false value skips the extension script in every mode.
        if (parameters.getParameterValueAsBoolean("install-psoft-extension", true) == false) {
            return;
        }
        
        // in edit mode, skip if the extension was already selected before the change
        if (getSetupProcess().getMode().equals(FactorySetupMode.EDIT) && getSetupProcess().getParametersBeforeEditChange().getParameterValueAsBoolean("install-psoft-extension", true)) {
           return;
        }
        
        // The extension script gets an empty input with no lines.
        ScriptInput scriptInput = new ScriptInput();
        runScriptOnComponentServer("or-peoplesoft-action-items", scriptInput, false, false);
    }

    /**
     * Run instance action items script
     * 
     * @throws PssInternalException
     */
    private void instanceActionItems() throws PssInternalException {
        Parameters parameters = getSetupProcess().getParameters();
        
        // The registry instance is sent as a bare line and is also joined directly to "home" to
        // form the key of the oracle-home line, with no separator added here.
        String registryInstance = RegisteredProductOracle.getRegistryInstance(getSetupProcess());
        
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(registryInstance);
        scriptInput.addLine(registryInstance + "home", parameters.getParameterValue("oracle-home", true));
        scriptInput.addLine("is-action-upgrade", 0);
        // The current extension flag goes in through addLineDirect from the installer's
        // parameters, and its previous value follows below.
        scriptInput.addLineDirect("install-psoft-extension", getParameters());
        boolean prevPsoft;
        // In edit mode the previous value comes from the parameters before the change. In install
        // mode it equals the current value. For example, an edit that switches the flag from false
        // to true sends prev false and current true.
        if (getSetupProcess().getMode().equals(FactorySetupMode.EDIT)) {
            prevPsoft = getSetupProcess().getParametersBeforeEditChange().getParameterValueAsBoolean("install-psoft-extension", true);
        }
        else {
            prevPsoft = parameters.getParameterValueAsBoolean("install-psoft-extension", true);
        }
        scriptInput.addLine("install-psoft-extension-prev", prevPsoft);
        
        // Unlike the extension script, this call passes true for both flags.
        runScriptOnComponentServer("or-actions-instance", scriptInput, true, true);

    }

    @Override
    protected void doUninstall() throws PssInternalException {
        if (InstallerOracleCollector.isManualSchema(getSetupProcess())) {
            return;
        }
        
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        DbServer server = process.getInstanceDbServer();
        
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(server.getInstallationFolder());
      
        // The installation hash read from the registry is passed to the script as i3fp-hash.
        String hashValue = RegistryWrapper.getValue("/registry/products/infrastructure/setup/installation-hash/hash-value", process);
        
        scriptInput.addLine("i3fp-hash", hashValue);
        
        // This uninstall script runs on the focal server, while both install scripts run on the
        // component server.
        runScriptOnComponentFocalServer("or-orcol-uninstall-action-items", scriptInput, true, true);
    }

    @Override
    protected InstallerPriority getPriority() {
        return InstallerPriority.INSTALL_BELOW_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        // Edit runs the install logic, so it reuses the install estimate.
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
