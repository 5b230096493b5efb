/*
 * Uninstall action for a web cluster that asks InstallerWebGeneral for the component installation
 * to act on.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerUninstallClusterActionItem;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerUninstallClusterActionItemWeb extends InstallerUninstallClusterActionItem {

    public InstallerUninstallClusterActionItemWeb(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * Resolved on each call from the current setup process.
     */
    @Override
    protected ComponentInstallation getComponentInstallation() throws PssInternalException {
        return InstallerWebGeneral.getComponentInstallation(getSetupProcess());
    }
}
