/*
 * Reuses the base step that uninstalls a cluster's action items and only chooses which component
 * it works on: the collector's installation, taken from the setup process's component
 * installations.
 */
package com.sydalia.j2ee.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerUninstallClusterActionItem;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerUninstallClusterActionItemJ2ee extends InstallerUninstallClusterActionItem {

	public InstallerUninstallClusterActionItemJ2ee(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected ComponentInstallation getComponentInstallation() throws PssInternalException {
		return getSetupProcess().getComponentsInstallations().getComponentInstallation(RegisteredProductJ2ee.TYPE_COLLECTOR);
	}

}
