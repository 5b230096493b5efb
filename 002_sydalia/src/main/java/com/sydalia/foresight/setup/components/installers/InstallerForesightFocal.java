/*
 * Standard focal installer for Foresight, set up through overrides. It uses the Foresight focal
 * type, runs its script only on Windows, installs with fs-create-service and uninstalls with
 * fs-uninstall. It gives no uninstall action items service id and uses below-normal install
 * priority.
 */
package com.sydalia.foresight.setup.components.installers;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerForesightFocal extends InstallerFocalStandard {

	public InstallerForesightFocal( SetupProcess process, ComponentInstallation componentInstallation ) throws PssInternalException {
		// The type passed to the base is RegisteredProductForesight.TYPE_FOCAL, the same type that
		// EntryForesightSupportMatrix returns.
		super( RegisteredProductForesight.TYPE_FOCAL, process, componentInstallation );
	}

	@Override
	protected boolean runScriptOnlyOnWindows() {
		return true;
	}

	@Override
	protected String getInstallServiceId() throws PssInternalException {
		return "fs-create-service";
	}

	@Override
	protected String getUninstallServiceId() throws PssInternalException {
		return "fs-uninstall";
	}

	@Override
	protected String getUninstallActionItemsServiceId( ) {
		return null;
	}

	@Override
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_BELOW_NORMAL;
	}

}
