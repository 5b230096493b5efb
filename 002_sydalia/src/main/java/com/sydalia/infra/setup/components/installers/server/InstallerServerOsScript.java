package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An installer to run os script on a remote server to manipulate OS parameters.
 */
public class InstallerServerOsScript extends InstallerComponent
{
	/**
	 * Constructor.
	 * @param setupProcess setup process
	 * @param componentInstallation component installation
	 */
	public InstallerServerOsScript(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	/**
	 * Edit runs the OS script only for installations of TYPE_FOCAL.
	 */
	protected void doEdit() throws PssInternalException
	{
		// Edit re-runs the install path only for TYPE_FOCAL installations, so other components are
		// not reconfigured on edit.
		if (getComponentInstallation().getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			doInstall();
		}
	}
	
	/**
	 * Handles install mode.
	 * @throws PssInternalException
	 */
	protected void doInstall() throws PssInternalException
	{

		// The OS configuration script runs only on Unix servers; on other flavors install does
		// nothing.
		if ( getComponentInstallation().getServer().getOsFlavor() instanceof OsFlavorUnix)
		{
			runScriptOnComponentServer("in-os-configure", null, false, false);
		}
	}
	
	/**
	 * Handles uninstall mode.
	 * @throws PssInternalException
	 */
	protected void doUninstall() throws PssInternalException
	{
	}

	/**
	 * @return install normally.
	 */
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.INSTALL_NORMAL;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 5;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return 0;
	}
}
