package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This installer Removes the "instance was uninstalled" action item from DB<br>
 *
 * see javadoc in {@link InstallerRemovalStateActionItem}
 */
public class InstallerRemovalStateActionItemRemove extends InstallerRemovalStateActionItem
{
    /**
     * ctor
     * @param setupProcess - the setup process this installer runs under
     */
    public InstallerRemovalStateActionItemRemove(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doWorkOnce() throws PssInternalException
    {
        // remove the action item
        m_actionItem.delete();
        
        // Reports the same units as the uninstall time estimate, so progress totals match.
        getSetupProcess().progressReportCompleted(UNINSTALL_TIME_ESTIMATION, "finish removing the uninstall action item");
    }
    
    /**
     * {@inheritDoc}
     */
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Runs at commit time for uninstall action items, removing the item once the uninstall is
        // committed.
        return InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS;
    }
}
