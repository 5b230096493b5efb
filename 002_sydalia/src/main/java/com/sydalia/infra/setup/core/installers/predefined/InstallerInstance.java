/*
 * base setup step that adds, edits, uninstalls and deletes one monitored instance for a tier
 * process. Install writes the registry through the subclass hook, then adds the database row built
 * by getEntityInstance, records it for rollback and adds OS and VC recommendations. Delete removes
 * the registry entries and the row. Subclasses supply the registry hooks and may override the
 * optional instance attributes, the apptier name and registry loading.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.recommend.RecommendOs;
import com.sydalia.infra.setup.core.recommend.RecommendVc;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class InstallerInstance extends InstallerProcessOnce {
    /**
     * progress units reported when an install or delete commits, and the estimate returned for
     * every mode
     */
    private final static int TIME_FOR_INSTANCE = 3;

    /**
     * set only once the add inside dbAdd returns, so a failing add leaves nothing for
     * rollbackWorker to remove
     */
    private DbInstance m_instanceForRollback = null;

    protected abstract void registryAdd() throws PssInternalException;
    protected abstract void registryRemove() throws PssInternalException;
    protected abstract void registryEdit() throws PssInternalException;

    /**
     * Copies the instance's registry values into the process parameters; an instance that keeps
     * none there leaves it empty.
     */
    public void registryLoad() throws PssInternalException {
    }

    /**
     * ignores loadPasswords and delegates to registryLoad(); subclasses override this overload to
     * use it
     */
    public void registryLoad(LoadPasswords loadPasswords) throws PssInternalException {
        registryLoad();
    }

    protected Integer getAvailabilitySlaThreshold() throws PssInternalException {
        // default threshold of 98; returning null from an override leaves the threshold unset in
        // getEntityInstance
        return Integer.valueOf(98);
    }

    protected String getInstanceVendor() throws PssInternalException {
        // null, like getApplicationCode below, means the attribute is not set on the entity
        return null;
    }

    protected String getApplicationCode() throws PssInternalException {
        return null;
    }

    protected String getApptierName() throws PssInternalException {
        return getSetupProcess().getParameters().getParameterValue("apptier-name", true);
    }

    public InstallerInstance(SetupProcess process) throws PssInternalException {
        super(process);
    }

    protected DbInstance dbAdd() throws PssInternalException {
        EntityInstance instance = getEntityInstance();

        m_instanceForRollback = instance.add();

        return m_instanceForRollback;
    }

    protected void doInstall() throws PssInternalException {
        // registry before database; if dbAdd then throws, nothing is recorded for rollback and
        // rollbackWorker leaves the registry entries as they are
        registryAdd();
        dbAdd();

        new RecommendOs(getSetupProcess()).add();
        new RecommendVc(getSetupProcess()).add();

        // reports the same 3 units the install estimate returns
        getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE, "commit of instance install");
    }

    protected void dbRemove() throws PssInternalException {
        EntityInstance instance = getEntityInstance();
        instance.remove(false);
    }

    // uninstall only marks the instance as not monitored
    protected void doUninstall() throws PssInternalException {
        SetupProcessTier process = (SetupProcessTier) getSetupProcess();
        DbInstance dbInstance = process.getDbInstance();

        dbInstance.setMonitored(false);
        dbInstance.update();
    }

    protected void doDelete() throws PssInternalException {
        registryRemove();
        dbRemove();

        getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE, "commit of instance uninstall");
    }

    protected void doEdit() throws PssInternalException {
        registryEdit();
    }

    protected InstallerPriority getPriority() throws PssInternalException {
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
            return InstallerPriority.COMMIT_UNINSTALL_INSTANCE;
        return InstallerPriority.COMMIT_INSTALL_INSTANCE;
    }

    protected int getTimeEstimationEdit() throws PssInternalException {
        return TIME_FOR_INSTANCE;
    }

    protected int getTimeEstimationInstall() throws PssInternalException {
        return TIME_FOR_INSTANCE;
    }

    protected int getTimeEstimationUninstall() throws PssInternalException {
        return TIME_FOR_INSTANCE;
    }

    protected EntityInstance getEntityInstance() throws PssInternalException {
        SetupProcessTier process = (SetupProcessTier) getSetupProcess();
        String environment = process.getParameters().getParameterValue("environment-name", true);
        String apptier = getApptierName();

        // a new entity is built on each call, so dbAdd and dbRemove each work from the current
        // process parameters
        EntityInstance instance = new EntityInstance(process.getInstanceName(),
                process.getInstanceTechnology(),
                process.getInstanceDbServer(),
                environment,
                apptier);

        instance.setAllocatedInstanceId(process.getAllocatedInstanceId(false));

        // a recovered ID is set only when the parameters carry one
        Integer recoveredId = EntryTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters());

        if (recoveredId != null)
            instance.setRecoveredInstanceId(recoveredId);

        // each optional getter is called twice, once for the null test and once for the value, so
        // overrides should return the same value both times
        if (getAvailabilitySlaThreshold() != null)
            instance.setAvailabilitySlaThreshold(getAvailabilitySlaThreshold());
        if (getInstanceVendor() != null)
            instance.setInstanceVendor(getInstanceVendor());
        if (getApplicationCode() != null)
            instance.setApplicationCode(getApplicationCode());

        return instance;
    }

    protected void rollbackWorker() throws PssInternalException {
        if (m_instanceForRollback == null)
            return;

        // the description is read before removal so the trace can still name the instance
        String description = m_instanceForRollback.getDescription().getText();
        new EntityInstance(m_instanceForRollback).remove(false);

        SetupLogger.trace("instance "+ description +" rolledback");
    }
}
