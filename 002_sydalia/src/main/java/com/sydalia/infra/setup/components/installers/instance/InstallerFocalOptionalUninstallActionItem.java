package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItemOrigin;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * The installer is responsible of adding/removing the optional uninstall action item of a focal installation.
 * Framework focal products are skipped.
 */
public class InstallerFocalOptionalUninstallActionItem extends InstallerProcessOnce
{
    /**
     * Resource id of the optional uninstall message; removeActionItem finds pending items by this
     * same id, so changing it leaves earlier items unmatched.
     */
    public static final int ACTION_RESOURCE = 17592;

    /**
     * Progress units reported when the work is done; the install and uninstall time estimates
     * return the same value so progress adds up.
     */
    private static final int TIME                = 2;
    /**
     * Marker parameter key holding the proxy id; addActionItem writes it and removeActionItem
     * filters on it, so both must use this constant.
     */
    private static final String PROXY            = "proxy";

    /**
     * ctor
     * @param setupProcess - setup process
     */
    public InstallerFocalOptionalUninstallActionItem(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    /**
     * {@inheritDoc}
     */
    protected void doEdit() throws PssInternalException
    {}

    /**
     * {@inheritDoc}
     */
    protected void doInstall() throws PssInternalException
    {
        // Installing a focal instance means the focal product is in use again, so any pending
        // optional-uninstall item for it is removed.
        handleActionItem(true);
    }

    /**
     * {@inheritDoc}
     */
    protected void doUninstall() throws PssInternalException
    {}

    /**
     * {@inheritDoc}
     */
    protected void doDelete() throws PssInternalException
    {
        // Deleting an instance may leave the focal product unused, so an optional-uninstall item
        // is offered if no other instance needs it.
        handleActionItem(false);
    }

    /**
     * Adds/removes the action item, if needed, according to installed focal products on this proxy
     * @param add - true when installing (the action item is removed), false when deleting (the action item is added)
     */
    private void handleActionItem(boolean add) throws PssInternalException
    {
        // The cast assumes this installer only runs under a tier setup process; any other process
        // type throws ClassCastException.
        SetupProcessTier setupProcess = (SetupProcessTier)getSetupProcess();
        TechnologyCode instanceTechnology = setupProcess.getInstanceTechnology();
        ProductCode focalProduct = instanceTechnology.getFocalProductCode(setupProcess.getProxy());
        // No focal product for this technology on this proxy means there is nothing to add or
        // remove, and no progress is reported.
        if (focalProduct == null) return;

        // Framework focal products are never offered for optional uninstall.
        if (SetupProcessFramework.isFrameworkProduct(focalProduct)) return;
        
        // add/remove
        if (add) removeActionItem(focalProduct, setupProcess.getProxy());
        else addActionItem(focalProduct);
        
        // Progress is reported only when the work was actually attempted, not when an early return
        // skipped it.
        getSetupProcess().progressReportCompleted(TIME, "action item optional");
    }

    /**
     * Remove the  action item (if exists) according to the given detected installation data
     */
    public static void removeActionItem(ProductCode focalProduct, DbProxy dbProxy) throws PssInternalException
    {
        // Only pending items with the optional-uninstall resource are considered; the two filters
        // narrow them to this focal product on this proxy.
        ActionItems items = ActionItems.getPendingItems(ACTION_RESOURCE);
        items = items.filterByInstallationProduct(focalProduct);
        items = items.filterByResourceParameter(PROXY, dbProxy.getId());
        // An empty filtered set is allowed, so calling this when no item exists does nothing.
        items.invokeDelete();
    }

    /**
     * Add the action item if there is no other instance on this proxy that uses this focal product
     * @param focalProduct - focal product code
     */
    private void addActionItem(ProductCode focalProduct) throws PssInternalException
    {
        // get the installation information from db
        DbProxy dbProxy = getSetupProcess().getProxy();
        // Loaded before the instance check because the marker and the action item both need this
        // focal installation and its server.
        DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbProxy, focalProduct, InstallationCode.FOCAL, false, false);    
        
        // if instances of the focal product's technologies still exist on this proxy
        // then we dont need to add any ai at all
        for (TechnologyCode technology : RegisteredProducts.getInstance().getProductTechnologies(focalProduct, dbProxy).getAll())
        {
            // One remaining instance of any technology of the focal product is enough to skip the
            // item, since the focal product is still needed.
            if (DbInstances.loadByTechnology(getSetupProcess().getProxy(), technology, true).size() > 0) return;
        }    
        
        // create meaningful data for the action item
        UiMessage marker = new UiMessage(ACTION_RESOURCE);
        // The server name is set both as display data and as the focal-server-machine-name CLI
        // argument below.
        marker.setParameter("focal-server", dbInstallation.getServer().getName());
        marker.setParameter("product", focalProduct);
        marker.setParameter(PROXY, dbProxy.getId());
        marker.setParameter("cli-action", "setup");
        // These replacement parameters form a setup CLI call, e.g. "setup-process=focal-" plus the
        // product code and "setup-mode=" uninstall, that removes the focal installation.
        marker.setParameter("cli-dynamic-parameter-to-replace1", "setup-process=focal-" + focalProduct);
        marker.setParameter("cli-dynamic-parameter-to-replace2", "setup-mode=" + FactorySetupMode.UNINSTALL);
        marker.setParameter("cli-dynamic-parameter-to-replace3", "focal-server-machine-name=" + dbInstallation.getServer().getName());
        marker.setParameter("cli-dynamic-parameter-to-replace4", "detected-proxy-id=" + dbProxy.getId());

        // add the action item
        ActionItem actionItem = new ActionItem(dbInstallation, null, ActionItemOrigin.UNINSTALL, null, marker, null);
        // The item is added to the process's list rather than written directly, so it follows the
        // process's own commit handling.
        getSetupProcess().getActionItems().add(actionItem);
    }

    /**
     * {@inheritDoc}
     */
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Both priorities run after commit, so the instance records checked in addActionItem
        // already reflect this run.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall) return InstallerPriority.POST_COMMIT_UNINSTALL;
        return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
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
        return TIME;
    }

    /**
     * {@inheritDoc}
     */
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME;
    }
}
