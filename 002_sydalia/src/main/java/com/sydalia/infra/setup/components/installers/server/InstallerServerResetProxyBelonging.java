/*
 * Resets the record of which servers belong to which proxy, only during install and with last
 * priority among installers. Install is estimated at one unit; edit and uninstall estimate 0 and
 * do nothing.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerServerResetProxyBelonging extends InstallerComponent {

	/**
	 * Progress units for the install reset; the other modes report 0.
	 */
	private static final int TIME = 1;

	public InstallerServerResetProxyBelonging(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
		super(process, componentInstallation);
	}
	
	protected InstallerPriority getPriority() {
		return InstallerPriority.INSTALL_LAST;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException {
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException {
		return TIME;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException {
		return 0;
	}

	@Override
	protected void doInstall() throws PssInternalException {
		// Runs with no arguments from this installation, so nothing about its component is passed
		// in.
		ProxyServersBelonging.reset();
	}

	@Override
	protected void doUninstall() throws PssInternalException {
	}

	@Override
	protected void doEdit() throws PssInternalException {
	}

}
