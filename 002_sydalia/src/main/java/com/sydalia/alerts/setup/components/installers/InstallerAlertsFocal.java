/*
 * Configures the standard focal installer for the alerts focal type. It names pu-fp-start as the
 * install service and pu-fp-uninstall as the uninstall service, returns true from
 * runScriptOnlyOnWindows, returns null as the uninstall action-items service id, and uses
 * INSTALL_BELOW_NORMAL priority. The install and uninstall flow itself is inherited from
 * InstallerFocalStandard.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerAlertsFocal extends InstallerFocalStandard
{
	public InstallerAlertsFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super (RegisteredProductAlertsFocal.TYPE_FOCAL, setupProcess, componentInstallation);
	}
	
	@Override
	protected String getInstallServiceId() throws PssInternalException
	{
		return "pu-fp-start";
	}

	@Override
	protected String getUninstallServiceId() throws PssInternalException
	{
		return "pu-fp-uninstall";
	}

	@Override
	protected boolean runScriptOnlyOnWindows()
	{
		return true;
	}

	@Override
	protected String getUninstallActionItemsServiceId()
	{
		return null;
	}

	@Override
	protected InstallerPriority getPriority()
	{
		return InstallerPriority.INSTALL_BELOW_NORMAL;
	}
}
