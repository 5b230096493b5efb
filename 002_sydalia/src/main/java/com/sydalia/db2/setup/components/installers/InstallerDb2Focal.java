package com.sydalia.db2.setup.components.installers;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Installer for the DB2 focal component; the standard focal installer does the work with the DB2
 * focal install script.
 */
public class InstallerDb2Focal extends InstallerFocalStandard
{
	public InstallerDb2Focal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(RegisteredProductDb2.TYPE_FOCAL, setupProcess, componentInstallation);
	}

	@Override
	protected String getInstallServiceId() throws PssInternalException
	{
		// Id of the install service the standard focal installer runs for the DB2 focal. Changing
		// it points the installer at another service.
		return "ud-install-fp";
	}
}
