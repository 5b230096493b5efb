/*
 * During a framework uninstall, runs a separate focal uninstall setup for each focal installation
 * on the current proxy except the framework's own, at the first uninstall priority.
 * getIndepthFocalPoints makes the selection. It is called twice, once for the estimate and once
 * for the work, and reloads from the database each time. Each nested setup gets its own progress
 * sub-component of 120 units, matching the per-focal estimate. Install, edit and delete do
 * nothing.
 */
package com.sydalia.infra.setup.components.installers.framework;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;

public class InstallerCleanOrphanIndepthFocals extends InstallerProcess
{
	/**
	 * Progress units reserved for one nested focal uninstall; used both in the estimate and as the
	 * size of each progress sub-component.
	 */
	private static final int TIME_PER_PROCESS = 120;

	public InstallerCleanOrphanIndepthFocals(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}

	@Override
	protected void doEdit() throws PssInternalException
	{
	}

	@Override
	protected void doInstall() throws PssInternalException
	{
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		DbInstallations indepthFocals = getIndepthFocalPoints();
		for (DbInstallation focal : indepthFocals)
		{
			uninstallIndepthFocal(focal);
		}
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.UNINSTALL_FIRST;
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
		DbInstallations list = getIndepthFocalPoints();
		// For example, three in-depth focals give 3 × 120 = 360 units; with none, the estimate is
		// zero.
		return list.size() * TIME_PER_PROCESS;
	}

	private DbInstallations getIndepthFocalPoints() throws PssInternalException
	{
		// finding all indepth focal products in current proxy
		// i.e. all focals except the framework focal
		DbInstallations allFocals = DbInstallations.loadByProxyAndType(getSetupProcess().getProxy(), InstallationCode.FOCAL, false);
		DbInstallations indepthFocals = new DbInstallations();
		for (DbInstallation focal : allFocals)
		{
			// An installation that SetupProcessFramework recognises as the framework's own focal
			// is skipped, so this loop never starts an uninstall of the framework focal.
			boolean isComputingFocal = SetupProcessFramework.isFrameworkInstallation(focal);
			if (isComputingFocal)
			{
				continue;
			}
			indepthFocals.add(focal);
		}
		return indepthFocals;
	}

	private void uninstallIndepthFocal(final DbInstallation p_indepthFocal) throws PssInternalException
	{
		int userId = getParameters().getParameterValueAsInteger("login-user-id", true);
		Parameters parameters = new Parameters();
		// The nested process name is built from the product code as focal-<product code>, and
		// keep-server is passed as true for the nested run.
		parameters.setParameter("setup-process", "focal-" + p_indepthFocal.getProduct().getProductCode());
		parameters.setParameter("setup-mode", FactorySetupMode.UNINSTALL);
		parameters.setParameter("focal-server-machine-name", p_indepthFocal.getServer().getName());
		parameters.setParameter("keep-server", true);
		GuiApiProgressSubComponent component = new GuiApiProgressSubComponent(getSetupProcess().getGuiApi(), TIME_PER_PROCESS, "indepth focal uninstall");
		// run the focal uninstall setup
		SetupProcess.produceAndRun(parameters, component, userId, false);
	}

	@Override
	protected void doDelete() throws PssInternalException
	{
		//nothing
	}
}
