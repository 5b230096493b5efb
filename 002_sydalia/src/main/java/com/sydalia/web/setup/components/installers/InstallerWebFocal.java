/*
 * Standard focal installer for the web product, bound to the web focal type and using
 * ww-install-fp as its install service id.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class InstallerWebFocal extends InstallerFocalStandard {

	@Override
	protected String getInstallServiceId() throws PssInternalException {
		return "ww-install-fp";
	}

    /**
     * The web focal type is fixed here, so callers supply only the setup process and component
     * installation.
     */
    public InstallerWebFocal(SetupProcess sp, ComponentInstallation componentInstallation) throws PssInternalException {
        super(RegisteredProductWeb.TYPE_FOCAL, sp, componentInstallation);
    }

}
