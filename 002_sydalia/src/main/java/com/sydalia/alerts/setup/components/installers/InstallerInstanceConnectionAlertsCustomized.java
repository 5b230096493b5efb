/*
 * Adds or removes the DbInstanceInstallation link between an instance and the alerts point
 * installation, according to install-alerts-customized, which defaults to true. Install and edit
 * both take this path, and uninstall does nothing itself. The server and instance come from the
 * setup process, cast either to SetupProcessTierOther or to SetupProcessTierWithCollector
 * depending on isAlertsPointSupported. Priority is COMMIT_UNINSTALL_FIRST in uninstall mode and
 * COMMIT_INSTALL_CONNECTION otherwise.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.insight.setup.components.processes.SetupProcessTierOther;
import com.sydalia.shared.util.exception.PssInternalException;

/** Adds or removes the connection between the instance and the alerts point, depending on the install-alerts-customized parameter */
public class InstallerInstanceConnectionAlertsCustomized extends InstallerProcessOnce
{
	/**
	 * The same 2-unit estimate is used for edit, install and uninstall, even though doUninstall
	 * does nothing.
	 */
	private final static int TIME = 2;

	public InstallerInstanceConnectionAlertsCustomized(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	protected void doEdit () throws PssInternalException
	{
		// Edit reuses install. Switching the parameter off in an edit removes the link, and
		// switching it back on restores it.
		doInstall();
	}

	protected void doInstall() throws PssInternalException
	{
		boolean installAlerts = getParameters().getParameterValueAsBoolean("install-alerts-customized", true);

		if (installAlerts)
		{
			// install
			DbInstance dbInstance;
			DbServer instancePointServer;

			// When this check is true, the process must be a SetupProcessTierOther. Otherwise it
			// must be a SetupProcessTierWithCollector, or the cast throws ClassCastException.
			if (SetupProcessTierOther.isAlertsPointSupported(getSetupProcess()))
			{
				instancePointServer = ((SetupProcessTierOther)getSetupProcess()).getInstanceDbServer();
				dbInstance = ((SetupProcessTierOther)getSetupProcess()).getDbInstance();
			}
			else
			{
				instancePointServer = ((SetupProcessTierWithCollector) getSetupProcess()).getCollectorDbServer();
				dbInstance = ((SetupProcessTierWithCollector) getSetupProcess()).getDbInstance();
			}

			// Here the last flag is true, while doDelete passes false. The result goes straight
			// into DbInstanceInstallation with no null check, unlike in doDelete.
			DbInstallation installationPoint = DbInstallation.loadByServerAndComponentInstallationType(instancePointServer, RegisteredProductAlertsPoint.TYPE_POINT, false, true);
			DbInstanceInstallation instanceInstallation = new DbInstanceInstallation (dbInstance, installationPoint, true);
			instanceInstallation.addOrUpdate();
		}
		else
		{
			doDelete();
		}
	}

	protected void doUninstall() throws PssInternalException
	{
	}

	protected void doDelete() throws PssInternalException
	{
		DbServer instancePointServer;
		DbInstance dbInstance;

		// This repeats the same cast choice as doInstall, so both methods resolve the same server
		// and instance for a given process.
		if (SetupProcessTierOther.isAlertsPointSupported(getSetupProcess()))
		{
			instancePointServer = ((SetupProcessTierOther)getSetupProcess()).getInstanceDbServer();
			dbInstance = ((SetupProcessTierOther)getSetupProcess()).getDbInstance();
		}
		else
		{
			instancePointServer = ((SetupProcessTierWithCollector) getSetupProcess()).getCollectorDbServer();
			dbInstance = ((SetupProcessTierWithCollector) getSetupProcess()).getDbInstance();
		}

		// Both missing cases below return quietly. A delete with no point installation, or with no
		// link, is therefore a no-op, and an edit can switch the parameter off more than once.
		DbInstallation installationPoint = DbInstallation.loadByServerAndComponentInstallationType(instancePointServer, RegisteredProductAlertsPoint.TYPE_POINT, false, false);
		
		if (installationPoint == null)
		{
			// nothing to uninstall - point doesnt exist
			return;
		}
		
		DbInstanceInstallation instanceInstallation = DbInstanceInstallation.load (dbInstance, installationPoint, false);
		if (instanceInstallation == null)
		{
			// nothing to uninstall
			return;
		}

		instanceInstallation.delete();
	}

	protected InstallerPriority getPriority() throws PssInternalException
	{
		// The priority depends only on the process mode. Uninstall mode gets
		// COMMIT_UNINSTALL_FIRST, and every other mode, including edit, gets
		// COMMIT_INSTALL_CONNECTION.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
		{
			return InstallerPriority.COMMIT_UNINSTALL_FIRST;
		}

		return InstallerPriority.COMMIT_INSTALL_CONNECTION;
	}

	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return TIME;
	}

	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME;
	}
}
