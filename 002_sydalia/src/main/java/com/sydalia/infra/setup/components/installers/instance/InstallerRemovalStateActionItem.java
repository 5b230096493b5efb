package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * This base installer is responsible to change the state of the uninstall action item that notifies on instance uninstallation.<br>
 * The action item is prepared when the uninstall time is estimated and the work is done once, on uninstall or delete.<br>
 *
 */
public abstract class InstallerRemovalStateActionItem extends InstallerProcessOnce
{
    /**
     * Resource id of the "instance was uninstalled" message shown in the action item.
     */
    public static final int UNINSTALL_ACTION_ITEMS_RESOURCE = 17660;
    protected static final int UNINSTALL_TIME_ESTIMATION = 2;
    /**
     * Set in getTimeEstimationUninstall; doWorkOnce in subclasses relies on that estimate having
     * been called before uninstall or delete runs.
     */
    protected ActionItem m_actionItem;
    /**
     * Guards against repeating the work when the installer is retried.
     */
    private boolean m_done = false;

    /**
     * ctor
     * @param setupProcess - the setup process this installer runs under
     */
    public InstallerRemovalStateActionItem(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    /**
     * override this for the actual work. it is called once.
     */
    protected abstract void doWorkOnce() throws PssInternalException;
    
    /**
     * {@inheritDoc}
     */
    protected void doEdit() throws PssInternalException
    {}

    /**
     * {@inheritDoc}
     */
    protected void doInstall() throws PssInternalException
    {}

    /**
     * {@inheritDoc}
     */
    protected void doDelete() throws PssInternalException
    {
        doWork();
    }

    /**
     * {@inheritDoc}
     */
    protected void doUninstall() throws PssInternalException
    {
        doWork();
    }

    private void doWork() throws PssInternalException
    {
        // if we retried the installer we dont want to do the work twice
        if (m_done) return;
        
        doWorkOnce();
        // Set only after success, so a failed doWorkOnce is attempted again on retry.
        m_done = true;
    }

    /**
     * {@inheritDoc}
     */
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        // create the action item for the doWork code
        SetupProcessTier setupProcess = (SetupProcessTier) getSetupProcess();
        // The instance must still be readable here, so the estimate has to be taken before it is
        // removed.
        DbInstance instance = setupProcess.getDbInstance();
        
        UiMessage marker = new UiMessage(UNINSTALL_ACTION_ITEMS_RESOURCE);
        marker.setParameter("instance-name", instance.getName());
        marker.setParameter("server", instance.getServer().getName());
        marker.setParameter("technology-code", instance.getTechnologyCode());
        
        // cli command that uninstalls the instance
        marker.setParameter("cli-action", "setup");
        // The CLI call reruns this same setup process in uninstall mode for this instance id.
        marker.setParameter("cli-dynamic-parameter-to-replace1", "setup-process=" + getSetupProcess().getName());
        marker.setParameter("cli-dynamic-parameter-to-replace2", "setup-mode=" + FactorySetupMode.UNINSTALL);
        marker.setParameter("cli-dynamic-parameter-to-replace3", "instance-id=" + instance.getId());
        
        // the action item is kept under the main installation
        m_actionItem = new ActionItem(RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbInstallation(), instance, ActionItemOrigin.UNINSTALL, null, marker, null);
        // Matches the units each subclass reports when its work completes.
        return UNINSTALL_TIME_ESTIMATION;
    }
}
