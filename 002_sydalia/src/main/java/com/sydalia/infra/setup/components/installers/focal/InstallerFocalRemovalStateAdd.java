/*
 * Adds the uninstall action item prepared by the base class, at the stage where uninstall action
 * items are added, and reports its two time units as completed.
 */
package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerFocalRemovalStateAdd extends InstallerFocalRemovalState
{
	public InstallerFocalRemovalStateAdd(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}

	@Override
	protected void doWorkOnce() throws PssInternalException
	{	
		// adding the action item...
		m_actionItem.add();
		
		// Reports the same units that the base uninstall estimate returned, so the progress totals
		// match.
		getSetupProcess().progressReportCompleted(UNINSTALL_TIME_ESTIMATION, "finish adding the uninstall action item");
	}
		
	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.UNINSTALL_ADD_ACTION_ITEMS;
	}
}
