/*
 * Creates and removes the Oracle storage on the component server through a pair of scripts that
 * share one input builder. Install runs only when the component installation's mode is
 * SetupModeInstall; edit goes through the same check, so it normally does nothing. Uninstall runs
 * its script only when the server has at most one loaded DB instance and its OS flavor is WIN. The
 * input carries the tier process's server and instance names, the installation type code and a
 * fixed vxpoint flag.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 *  Storage installer, run by Component Installation Framework
 */
public class InstallerOracleStorage extends InstallerComponent {
    
    /**
     * Constructor by process and installation component
     * 
     * @param setupProcess
     * @param componentInstallation
     * @throws PssInternalException
     */
    public InstallerOracleStorage(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
        // Edit routes through doInstall, whose mode check decides whether anything runs.
        doInstall();
    }
    
    @Override
    protected void doInstall() throws PssInternalException {
        // The check uses the component installation's mode, not the process mode. A null mode
        // fails the instanceof test and also returns.
        if (getComponentInstallation().getMode() instanceof SetupModeInstall == false) {
            return;
        }
        installStorage();
    }
    
    /**
     * Input common to Install and Uninstall phase
     * 
     * @return input
     * @throws PssInternalException
     */
    private ScriptInput getInput() throws PssInternalException {
        // The cast requires a SetupProcessTier; any other process type throws ClassCastException.
        SetupProcessTier process = (SetupProcessTier)getSetupProcess();
        
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);

        scriptInput.addLine("db-server", process.getInstanceServerName());
        scriptInput.addLine("db-instance", process.getInstanceName());
        // storage-type is the installation code of the component installation type.
        scriptInput.addLine("storage-type", getComponentInstallation().getComponentInstallationType().getInstallationCode().getCode());
        // vxpoint-installed is always sent as false.
        scriptInput.addLine("vxpoint-installed", false);
        
        return scriptInput;  
    }
    
    /**
     * Run the install storage script on the component server
     * 
     * @throws PssInternalException
     */
    private void installStorage() throws PssInternalException {
        // Install and uninstall build identical input and differ only in the service id.
        runScriptOnComponentServer("or-install-storage", getInput(), true, false);
    }
    
    /**
     * Run the uninstall storage script on the component server
     * 
     * @throws PssInternalException
     */
    private void uninstallStorage() throws PssInternalException {
        runScriptOnComponentServer("or-uninstall-storage", getInput(), true, false);
    }
    
    @Override
    protected void doUninstall() throws PssInternalException {
        // The instance count is loaded first, and the OS check runs only when this server counts
        // as the last collector.
        if (isLastCollector() == false) {
            return;
        }
        if (!isWindows()) {
            return;
        }
        
        uninstallStorage();
    }

    /**
     * @return if windows
     * @throws PssInternalException
     */
    private boolean isWindows() throws PssInternalException {
        // The server's OS flavor is compared with FactoryOsType.WIN through equals; any other
        // flavor returns false.
        if (getComponentInstallation().getServer().getOsFlavor().equals(FactoryOsType.WIN)) {
           return true;
        }
        return false;
    }

    /**
     * @return is last collector on that server
     * @throws PssInternalException
     */
    private boolean isLastCollector() throws PssInternalException {
        // The instances on the component server are loaded with the false flag. More than one
        // means another instance remains; for example, a count of 2 returns false and the
        // uninstall is skipped, while a count of 0 or 1 returns true.
        DbInstances instances = DbInstances.loadByServer(getComponentInstallation().getServer(), false);
        if (instances.size() > 1) {
            return false;
        }
        return true;
    }
    
    @Override
    protected InstallerPriority getPriority() {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        // Edit runs doInstall, so it reuses the install estimate even when the mode check makes it
        // return early.
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 0;
    }
}
