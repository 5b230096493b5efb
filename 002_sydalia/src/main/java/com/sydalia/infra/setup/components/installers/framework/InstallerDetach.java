/*
 * On uninstall, deletes the setup process's proxy locally through Detach, unless that proxy is the
 * main infrastructure's own proxy. Other modes do nothing and estimate zero; uninstall estimates
 * two units.
 */
package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.attach.Detach;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerDetach extends InstallerComponent
{
	private static final int TIME = 2;

	public InstallerDetach(SetupProcess p_process, ComponentInstallation p_component) throws PssInternalException
	{
		super(p_process, p_component);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
		// nothing
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
		// nothing
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		DbProxy proxy = getSetupProcess().getProxy();
		// The main proxy is never detached. Returning here also skips the progress report, so its
		// two estimated units stay unreported.
		if (proxy.equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy()))
		{
			return;
		}
		Detach.deleteProxyLocally(proxy, false);

		// Progress is reported only after the detach has run without throwing.
		getSetupProcess().progressReportCompleted(TIME, "detach");
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.UNINSTALL_DETACH;
	}

	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 0;
	}

	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME;
	}
}
