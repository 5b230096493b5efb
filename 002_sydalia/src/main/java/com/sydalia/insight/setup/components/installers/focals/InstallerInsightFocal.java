/*
 * Defines the focal installer for this product on top of InstallerFocalStandard, handing the
 * parent the focal type constant. This class only adds a fixed low scheduling priority and the id
 * "is-fp-install" of its install service.
 */
package com.sydalia.insight.setup.components.installers.focals;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInsightFocal extends InstallerFocalStandard {
    public InstallerInsightFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(RegisteredProductInsight.TYPE_FOCAL, setupProcess, componentInstallation);
    }

    protected InstallerPriority getPriority() {
        // The priority is the same for every setup process type, unlike the schema installer,
        // whose priority depends on the process class.
        return InstallerPriority.INSTALL_LOW;
    }

    protected String getInstallServiceId() throws PssInternalException {
	    return "is-fp-install";
    }
}
