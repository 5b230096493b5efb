/*
 * Sets up the standard focal installer for the Oracle registered product type and names the
 * service id of its install script; everything else is inherited from InstallerFocalStandard.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Oracle focal installer
 */
public class InstallerOracleFocal extends InstallerFocalStandard {
    
    /**
     * Constructor
     * 
     * @param setupProcess
     * @param componentInstallation
     * @throws PssInternalException
     */
    public InstallerOracleFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        // The Oracle focal product type is fixed here, not taken from the caller.
        super(RegisteredProductOracle.TYPE_FOCAL, setupProcess, componentInstallation);
    }

    @Override
    protected String getInstallServiceId() throws PssInternalException {
        // Service id the inherited install logic uses for the focal install script.
        return "or-install-fp";
    }
}
