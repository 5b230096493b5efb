package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Adds the "instance was uninstalled" action item to DB<br>
 * 
 * see javadoc in {@link InstallerRemovalStateActionItem}
 */
public class InstallerRemovalStateActionItemAdd extends InstallerRemovalStateActionItem
{
    /**
     * ctor
     * @param setupProcess - the setup process this installer runs under
     */
    public InstallerRemovalStateActionItemAdd(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    /**
     * Writes the item prepared during time estimation; m_actionItem must be non-null here.
     */
    @Override
    protected void doWorkOnce() throws PssInternalException
    {
        // add the action item
        m_actionItem.add();
        
        // Reports the units given by the uninstall time estimate.
        getSetupProcess().progressReportCompleted(UNINSTALL_TIME_ESTIMATION, "finish adding the uninstall action item");
    }
    
    /**
     * {@inheritDoc}
     */
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Adding is ordered by this priority, separate from the commit-time removal in the remove
        // installer.
        return InstallerPriority.UNINSTALL_ADD_ACTION_ITEMS;
    }
}
