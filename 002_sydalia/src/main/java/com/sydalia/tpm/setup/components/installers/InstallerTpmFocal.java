package com.sydalia.tpm.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

/**
 * Installer for the TPM focal component; the standard focal installer does the work with the TPM
 * focal install script.
 */
public class InstallerTpmFocal extends InstallerFocalStandard
{
	public InstallerTpmFocal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(RegisteredProductTpm.TYPE_FOCAL, setupProcess, componentInstallation);
	}

	@Override
	protected String getInstallServiceId() throws PssInternalException
	{
		return "tp-install-fp";
	}
}
