/*
 * Repoints the web remote installations on the current proxy to a focal installation after the
 * commit. Install and edit point them at this component's focal, while uninstall points them back
 * at the infrastructure focal. Remotes already on the target focal are skipped, so a run updates
 * only the ones that change.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class InstallerUpdateRemoteFocal extends InstallerComponent {
	
	/**
	 * The same estimate of 1 is returned for install, uninstall and edit.
	 */
	private static final int TIME = 1;

	public InstallerUpdateRemoteFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
		super(setupProcess, componentInstallation);
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return TIME;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return TIME;
	}

	/**
	 * Uninstall runs at the post-commit uninstall priority; every other mode uses the high
	 * post-commit install priority.
	 */
	@Override
	protected InstallerPriority getPriority() throws PssInternalException {
		if (getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL)) {
	        return InstallerPriority.POST_COMMIT_UNINSTALL;
		}
        return InstallerPriority.POST_COMMIT_INSTALL_HIGH;
	}

	@Override
	protected void doInstall() throws PssInternalException {
		handleRemoteFocal(true);
	}

	@Override
	protected void doEdit() throws PssInternalException {
		handleRemoteFocal(true);
	}

	@Override
	protected void doUninstall() throws PssInternalException {
		handleRemoteFocal(false);
	}
	
	private void handleRemoteFocal(boolean install) throws PssInternalException {
        DbProxy proxy = getSetupProcess().getProxy();
        DbInstallation focal;
        // install/edit points remotes to this focal, uninstall to the infrastructure focal
        if (install) {
        	focal = getComponentInstallation().getDbInstallation(false, true);
        } else {
        	focal = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation(proxy);
        }
        // Loads this proxy's installations of the web remote type. Any remote whose focal already
        // equals the target is left alone, and each of the others is updated on its own.
        for (DbInstallation remote : DbInstallations.loadByProxyAndType(proxy, RegisteredProductWeb.INSTALLATION_REMOTE, true)) {
            if (remote.getFocal().equals(focal)) {
                continue;
            }
            remote.setFocal(focal);
            remote.update();
        }
    }
}
