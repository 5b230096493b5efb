/*
 * Deletes the pending uninstall action item recorded for the focal product of the current in-depth
 * focal setup process. Only the uninstall path does any work. Edit and install are no-ops, and
 * every time estimate is zero, so this installer adds nothing to progress totals.
 */
package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.setup.components.installers.instance.InstallerFocalOptionalUninstallActionItem;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

/**
* removes the pending uninstall action item of the focal.
*/
public class InstallerFocalCompleteUninstallActionItemRemove extends InstallerProcessOnce
{
	public InstallerFocalCompleteUninstallActionItemRemove(SetupProcess p_setupProcess) throws PssInternalException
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
		return 0;
	}

	@Override
	protected void doUninstall() throws PssInternalException
	{
		// When the component is flagged as still active, the action item must stay, so nothing is
		// removed; a missing parameter counts as false.
		if (getParameters().getParameterValueAsBooleanWithDefault("component-still-active", false))
		{
			return;
		}
		
		// The cast requires the running setup process to be a SetupProcessIndepthFocal; any other
		// process type fails here with a ClassCastException.
		SetupProcessIndepthFocal focalProcess = (SetupProcessIndepthFocal) getSetupProcess();
		ProductCode productCode = focalProcess.getFocalProductCode();
		InstallerFocalOptionalUninstallActionItem.removeActionItem(productCode, getSetupProcess().getProxy());
	}
	
	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		// During an uninstall the removal runs at the commit stage for action items; in any other
		// mode it is scheduled at the stage where uninstall action items are added.
		if (getSetupProcess().getMode() instanceof SetupModeUninstall)
		{				
			return InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS;
		}
		else
		{
			return InstallerPriority.UNINSTALL_ADD_ACTION_ITEMS;
		}
	}
}
