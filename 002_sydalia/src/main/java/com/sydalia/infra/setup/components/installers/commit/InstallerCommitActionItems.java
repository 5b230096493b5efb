/*
 * Commits the setup process's action items once and reports a fixed progress weight for that step.
 * Install and edit run the same commit path. Delete and uninstall go through a guard that skips
 * repeat calls after one has completed. When the database manager is not ready, the work is handed
 * to the manager instead of being done here. Priority depends only on whether the process mode is
 * an uninstall.
 */
package com.sydalia.infra.setup.components.installers.commit;

import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerCommitActionItems
    extends InstallerProcessOnce
{
    /**
     * Used both as the time estimate for every mode and as the progress units reported after a
     * commit, so the estimate and the reported progress stay equal.
     */
    private static final int WEIGHT = 1;

    /**
     * Shared by delete and uninstall, so calling both on the same object commits only once;
     * install and edit neither read nor set it.
     */
    private boolean m_done = false;

    public InstallerCommitActionItems(SetupProcess process)
        throws PssInternalException
    {
        super(process);
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        doInstall();
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        PmdbManager manager = PmdbManager.getInstance();

        // When the manager is not ready, the process is passed to actionItemsCommit and no
        // progress is reported here; only the ready branch commits and reports WEIGHT.
        if (!manager.isReady())
        {
            manager.actionItemsCommit(getSetupProcess());
        }
        else
        {
            commit();
            getSetupProcess().progressReportCompleted(WEIGHT, "action items commit");
        }
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        doRemoveWorkOnce();
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        doRemoveWorkOnce();
    }

    private void doRemoveWorkOnce() throws PssInternalException
    {
        if (m_done)
            return;

        doInstall();
        // Set after doInstall returns, so an exception leaves it false and a later call tries
        // again.
        m_done = true;
    }

    private void commit() throws PssInternalException
    {
        // Runs in this order: add the process's action items first, then let the cached server
        // versions handle action items.
        getSetupProcess().getActionItems().invokeAdd();
        UpdatesCache.getServersVersions(false).handleActionItems();
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {

        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
        {
            return InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS;
        }
        return InstallerPriority.COMMIT_INSTALL_ACTION_ITEMS;

    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return WEIGHT;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return getTimeEstimationInstall();
    }

}
