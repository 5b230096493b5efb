/*
 * Deletes the uninstall action item prepared by the base class at the commit stage for action
 * items; it is the counterpart of InstallerFocalRemovalStateAdd.
 */
package com.sydalia.infra.setup.components.installers.focal;

import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerFocalRemovalStateRemove extends InstallerFocalRemovalState
{

	public InstallerFocalRemovalStateRemove(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}

	@Override
	protected void doWorkOnce() throws PssInternalException
	{
		// removing the action item...
		m_actionItem.delete();
		// Completes the two units returned by the base class's uninstall estimate.
		getSetupProcess().progressReportCompleted(UNINSTALL_TIME_ESTIMATION, "finish removing the uninstall action item");
	}

	@Override
	protected InstallerPriority getPriority() throws PssInternalException
	{
		return InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS;
	}
}
