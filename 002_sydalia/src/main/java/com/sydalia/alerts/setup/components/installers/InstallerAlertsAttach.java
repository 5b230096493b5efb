/*
 * Installer step that attaches alerts on install and detaches on uninstall, both through
 * Attach.alertsAttach with the setup process proxy and GUI API. The last argument is false for
 * attach and true for detach. Both paths skip the call when isRequired rules it out, yet still
 * report their fixed progress time. The step runs at POST_COMMIT_INSTALL_AFTER_SYNC priority, and
 * edit does nothing.
 */
package com.sydalia.alerts.setup.components.installers;

import com.sydalia.infra.main.core.attach.Attach;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerAlertsAttach extends InstallerComponent
{
	/**
	 * Progress units reported after install and returned as its estimate, whether or not the
	 * attach ran.
	 */
	private final static int TIME_INSTALL = 120;
	private final static int TIME_UNINSTALL = 5;	
	
	public InstallerAlertsAttach(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

	protected void doEdit() throws PssInternalException
	{
		return;
	}

	// attach is not required when the focal is moved, the schema is installed manually,
	// the PW DB is moved, or a server operation (rename/move) is in progress
	private boolean isRequired () throws PssInternalException
	{
		// A missing focal-admin-mode parameter counts as NONE. Only MOVE, or manual schema enabled
		// in the registry, stops the attach at this first check.
		String focalAdminMode = getParameters().getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
		if (FocalAdminMode.MOVE.equals(focalAdminMode) || SchemaInstallScript.isManualSchemaEnabledInRegistry(getSetupProcess().getProxy()))
		{
			return false;
		}
		
		if (getParameters().getParameterValueAsBooleanWithDefault ("move-pw-db", false) == true)
		{
			return false;
		}
		
		// produce reads the mode from the same parameters. Any mode other than NONE, for example
		// RELOCATE, disables attach and detach.
		if (ServerOperationMode.produce(getParameters()).equals(ServerOperationMode.NONE) == false)
		{
			return false;
		}
		
		return true;
	}
	
	protected void doInstall() throws PssInternalException
	{
		if (isRequired())
		{
			Attach.alertsAttach(getSetupProcess().getProxy(), getSetupProcess().getGuiApi(), false);
		}

		// This is reported even when isRequired returned false, so the reported progress matches
		// getTimeEstimationInstall.
		getSetupProcess().progressReportCompleted(TIME_INSTALL, "alerts attach");
	}

	protected void doUninstall() throws PssInternalException
	{
		if (isRequired())
		{
			Attach.alertsAttach(getSetupProcess().getProxy(), getSetupProcess().getGuiApi(), true);
		}

		getSetupProcess().progressReportCompleted(TIME_UNINSTALL, "alerts detach");
	}

	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.POST_COMMIT_INSTALL_AFTER_SYNC;
	}

	protected int getTimeEstimationEdit() throws PssInternalException
	{
		return 0;
	}

	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return TIME_INSTALL;
	}

	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		return TIME_UNINSTALL;
	}

}
