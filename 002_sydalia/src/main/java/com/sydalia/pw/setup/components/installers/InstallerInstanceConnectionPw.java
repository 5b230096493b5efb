package com.sydalia.pw.setup.components.installers;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstanceAddOnConnection;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Installer for the add-on instance connection of the Pw product. It reuses the generic add-on
 * connection behaviour and only supplies the framework type it connects to.
 */
public class InstallerInstanceConnectionPw extends InstallerInstanceAddOnConnection
{
	public InstallerInstanceConnectionPw(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected ComponentInstallationType getFrameworkInstallationType()
	{
		// The Pw focal type tells the inherited connection logic which framework installation to
		// attach to.
		return RegisteredProductPw.TYPE_FOCAL;
	}
}
