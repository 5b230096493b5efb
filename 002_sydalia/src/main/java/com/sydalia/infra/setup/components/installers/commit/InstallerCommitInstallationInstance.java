/*
 * Extends the installation commit to one instance of a collector installation. Install commits the
 * parent installation, without its installation-level events, only when it is needed. It then adds
 * the instance through the collector type and sends events filtered down to this instance.
 * Uninstall and delete call the parent's uninstall or delete only when the instance counts show
 * this is the last instance. Edit and its estimate go through the parent to this class's install
 * and install estimate.
 */
package com.sydalia.infra.setup.components.installers.commit;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerCommitInstallationInstance
    extends InstallerCommitInstallation
{
    /**
     * The instance's own commit cost, reported separately from any progress reported by the parent
     * commit.
     */
    private static final int TIME_FOR_COMMIT = 3;

    /**
     * Kept with its per-instance type so instance lookups and the collector type are available
     * without casting.
     */
    private ComponentInstallationPerInstance m_installation;

    public InstallerCommitInstallationInstance(SetupProcess process,
                                               ComponentInstallationPerInstance installation)
        throws PssInternalException
    {
        super(process, installation);
        m_installation = installation;
    }

    @Override
    protected InstallerPriority getPriority()
    {
        if (m_installation.getMode() instanceof SetupModeUninstall)
        {
            return InstallerPriority.COMMIT_UNINSTALL_FIRST;
        }
        return InstallerPriority.COMMIT_INSTALL_CONNECTION;
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        // When rerun is not allowed and the installation record already exists, the parent commit
        // is skipped and only the instance is added.
        if (isInstallationCommitRequired())
        {
            super.doInstall(false);
        }

        ComponentInstallationTypeCollector type = m_installation.getComponentInstallationType();

        // A rerun widens the instance lookup to include unmonitored instances, so a previously
        // disconnected instance can be found again.
        boolean includeUnmonitored = false;
        if (ServerOperationMode.produce(getParameters()).isAllowRerun())
        {
            includeUnmonitored = true;
        }

        DbInstance dbInstance = m_installation.getDbInstance(includeUnmonitored, true);
        type.add(getSetupProcess(), getComponentInstallation().getServer(), dbInstance);

        sendActionItemsEvent(dbInstance);
        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT,
                                                  "commit of " + getComponentInstallation().toString()
                                                      + " for instance " + dbInstance.getNiceDescription());
    }

    private boolean isInstallationCommitRequired()
        throws PssInternalException
    {
        if (ServerOperationMode.produce(getParameters()).isAllowRerun())
        {
            return true;
        }

        if (getComponentInstallation().getDbInstallation(false, false) == null)
        {
            return true;
        }

        return false;
    }

    private void sendActionItemsEvent(DbInstance dbInstance) throws PssInternalException
    {

        // Unlike the parent's event method, the record is fetched with both flags true and is not
        // checked for null.
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(true, true);

        ActionItems items = ActionItems.getPendingItems();
        items = items.filterByInstallationServer(dbInstallation.getProxy(), dbInstallation.getServer().getName());
        items = items.filterByInstallationProduct(dbInstallation.getProduct().getProductCode());
        items = items.filterByInstallationType(dbInstallation.getType().getInstallationCode());

        // The instance filters are applied after the installation filters, so only items for this
        // instance name, instance server and technology remain.
        items = items.filterByInstanceName(dbInstance.getName());
        items = items.filterByInstanceServer(dbInstance.getServer().getProxy(), dbInstance.getServer().getName());
        items = items.filterByTechnology(dbInstance.getTechnologyCode());

        items.invokeDeletePerEvent(m_installation.getMode());
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        DbInstance dbInstance = m_installation.getDbInstance(false, true);
        sendActionItemsEvent(dbInstance);

        // The count comes from getInstallationInstances(false). Only when it is exactly 1, meaning
        // this instance, does the parent uninstall mark the server not monitored. With 0 or 2 or
        // more instances it is skipped.
        int numberOfInstancesConnected = getNumberOfMonitoredInstances();

        if (numberOfInstancesConnected == 1)
        {
            super.doUninstall();
        }

    }

    private int getNumberOfMonitoredInstances() throws PssInternalException
    {
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(false, true);

        DbInstanceInstallations dbInstanceInstallations = dbInstallation.getInstallationInstances(false);
        int numberOfInstancesConnected = dbInstanceInstallations.size();
        return numberOfInstancesConnected;
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        ComponentInstallationTypeCollector type = m_installation.getComponentInstallationType();

        DbInstance dbInstance = m_installation.getDbInstance(true, true);
        sendActionItemsEvent(dbInstance);
        type.remove(getSetupProcess(), getComponentInstallation().getServer(), dbInstance);

        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT,
                                                  "commit of " + getComponentInstallation().toString()
                                                      + " for instance " + dbInstance.getNiceDescription());

        // After this instance is removed, a count of 0 means no instances remain, so the parent
        // uninstall runs and then the parent delete, which removes the installation itself.
        if (getComponentInstallation().getDbInstallation(true, true).getInstallationInstances(true).size() == 0)
        {
            super.doUninstall();
            super.doDelete();
        }
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        // Adds the parent's estimate: 3 + 3 = 6 for install, and through the parent's edit
        // estimate for edit as well.
        return TIME_FOR_COMMIT + super.getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_COMMIT + super.getTimeEstimationUninstall();
    }

}
