/*
 * Commits one component installation into the database and sends pending action-item events for
 * it. Install and edit add the installation through its type when the database manager is ready,
 * remember the created record for rollback, and report progress. Uninstall sends events and marks
 * the server not monitored. Delete sends events, removes the installation through its type and
 * reports progress. Priority is chosen from the mode, the installation type and the process class.
 */
package com.sydalia.infra.setup.components.installers.commit;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerCommitInstallation
    extends InstallerComponent
{
    /**
     * Serves as the estimate for install, edit and uninstall, and as the progress reported by
     * install and delete; uninstall reports none.
     */
    private static final int TIME_FOR_COMMIT = 3;

    /**
     * Stays null unless an add reported that it created the installation, so rollback has nothing
     * to undo when the manager was not ready or the record already existed.
     */
    private DbInstallation m_installationForRollback = null;

    public InstallerCommitInstallation(SetupProcess process,
                                       ComponentInstallation installation)
        throws PssInternalException
    {
        super(process, installation);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        doInstall(true);
    }

    /**
     * Passing false lets a subclass commit the installation without the installation-level
     * action-item events. When the manager is not ready it returns without adding, sending events
     * or reporting progress.
     */
    protected void doInstall(boolean handleActionItems) throws PssInternalException
    {
        if (!PmdbManager.getInstance().isReady())
        {
            return;
        }
        ComponentInstallationType type = getComponentInstallation().getComponentInstallationType();
        boolean added = type.add(getSetupProcess(), getComponentInstallation().getServer());

        if (added)
        {
            // Fetched only after a successful add, so a record that existed before this installer
            // ran is never removed by rollback.
            m_installationForRollback = getComponentInstallation().getDbInstallation(false, true);
        }

        if (handleActionItems)
        {
            sendActionItemsEvent();
        }

        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT,
                                                  "commit of " + getComponentInstallation().toString());
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        // Events are sent before the server is marked not monitored, so the record lookup in
        // sendActionItemsEvent happens before that state change.
        sendActionItemsEvent();
        ComponentInstallationType type = getComponentInstallation().getComponentInstallationType();
        type.setNotMonitored(getComponentInstallation().getServer());
    }

    private void sendActionItemsEvent() throws PssInternalException
    {
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(true, false);
        // With no record there is nothing to filter on, so no events are sent.
        if (dbInstallation == null)
        {
            return;
        }

        // Each filter narrows the previous result: pending items are cut down to the record's
        // proxy and server name, then its product code, then its installation code. Only the
        // remaining items get deletion invoked for the component's mode.
        ActionItems items = ActionItems.getPendingItems();
        items = items.filterByInstallationServer(dbInstallation.getProxy(), dbInstallation.getServer().getName());
        items = items.filterByInstallationProduct(dbInstallation.getProduct().getProductCode());
        items = items.filterByInstallationType(dbInstallation.getType().getInstallationCode());

        items.invokeDeletePerEvent(getComponentInstallation().getMode());
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        doInstall();
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Checks run in order, so the first match wins. For uninstall: the BA type comes first,
        // then in-depth focal processes split into framework and other, and everything else is a
        // collector. For install: BA, then the FOCAL installation code, then interpoint types,
        // then collector. For example, a BA type whose installation code is FOCAL gets the BA
        // priority.
        ComponentInstallationType type = getComponentInstallation().getComponentInstallationType();

        if (getComponentInstallation().getMode() instanceof SetupModeUninstall)
        {
            if (type.equals(RegisteredProductInfrastructure.TYPE_BA))
            {
                return InstallerPriority.COMMIT_UNINSTALL_BA;
            }

            if (getSetupProcess() instanceof SetupProcessIndepthFocal)
            {
                if (SetupProcessFramework.isFrameworkInstallation(type.getProductCode(),
                                                                  type.getInstallationCode()))
                {
                    return InstallerPriority.COMMIT_UNINSTALL_FRAMEWORK_FOCAL;
                }
                else
                {
                    return InstallerPriority.COMMIT_UNINSTALL_FOCAL;
                }

            }
            return InstallerPriority.COMMIT_UNINSTALL_COLLECTOR;
        }

        if (type.equals(RegisteredProductInfrastructure.TYPE_BA))
        {
            return InstallerPriority.COMMIT_INSTALL_BA;
        }

        if (type.getInstallationCode().equals(InstallationCode.FOCAL))
        {
            return InstallerPriority.COMMIT_INSTALL_FOCAL;
        }

        if (type instanceof ComponentInstallationTypeInterpoint)
        {
            return InstallerPriority.COMMIT_INSTALL_ADD_ON;
        }

        return InstallerPriority.COMMIT_INSTALL_COLLECTOR;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return TIME_FOR_COMMIT;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_COMMIT;
    }

    @Override
    protected void rollbackWorker() throws PssInternalException
    {
        if (m_installationForRollback == null)
        {
            return;
        }
        // The description is read before removal so the trace can still name the installation
        // afterwards.
        String description = m_installationForRollback.getNiceDescription();
        new EntityInstallation(m_installationForRollback).remove(true);
        SetupLogger.trace("installation " + description + " rolledback");
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        ComponentInstallationType type = getComponentInstallation().getComponentInstallationType();
        // Events are sent before the type removes the installation, while the record can still be
        // looked up.
        sendActionItemsEvent();

        type.remove(getSetupProcess(), getComponentInstallation().getServer());
        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT,
                                                  "commit of " + getComponentInstallation().toString());
    }

}
