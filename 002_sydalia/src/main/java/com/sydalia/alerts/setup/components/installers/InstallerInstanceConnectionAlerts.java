/*
 * Connects the alerts add-on to the generic instance add-on connection installer by returning the
 * alerts focal type as the framework installation type. All of the connection logic is inherited
 * from InstallerInstanceAddOnConnection.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceAddOnConnection;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceConnectionAlerts extends InstallerInstanceAddOnConnection
{
	public InstallerInstanceConnectionAlerts(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	protected ComponentInstallationType getFrameworkInstallationType()
	{
		return RegisteredProductAlertsFocal.TYPE_FOCAL;
	}
}
