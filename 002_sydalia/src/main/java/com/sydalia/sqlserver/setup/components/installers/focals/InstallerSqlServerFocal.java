/*
 * Supplies the installer for the component of type RegisteredProductSqlServer.TYPE_FOCAL by
 * reusing the standard focal installer, changing only the install service id it uses.
 */
package com.sydalia.sqlserver.setup.components.installers.focals;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class InstallerSqlServerFocal extends InstallerFocalStandard
{
	public InstallerSqlServerFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(RegisteredProductSqlServer.TYPE_FOCAL, setupProcess, componentInstallation);
	}

	@Override
	protected String getInstallServiceId() throws PssInternalException
	{
		// Fixed id handed to the inherited standard installer logic.
		return "sq-install-fp";
	}
}
