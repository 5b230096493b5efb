/*
 * After a cluster member is edited, pushes three of its install parameters to every other instance
 * of the same cluster by running a separate EDIT setup process for each. The work happens only in
 * edit mode, after commit, and only when isRequired holds: a cluster, not an advanced edit, and no
 * server operation under way. For each sibling, the instance's own parameters are loaded with full
 * passwords. The copied values are then overlaid on them and the instance's setup is run under its
 * own progress slice.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;

public class InstallerWebUpdateClusterInstances extends InstallerProcessOnce
{
    /**
     * Progress weight given to each sibling edit, and also the multiplier for the edit time
     * estimate: 3 sibling instances give 3 * 80 = 240.
     */
    private static final int INSTANCE_PROGRESS = 80;

    public InstallerWebUpdateClusterInstances(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        // The same check gates getTimeEstimationEdit, so the estimate and the actual work agree on
        // whether anything runs.
        if (!isRequired())
        {
            return;
        }
        DbInstances instances = getRelatedInstances();
        for (DbInstance instance : instances)
        {
            editInstance(instance);
        }
    }

    private void editInstance(DbInstance instance) throws PssInternalException
    {
        int loginUserId = getParameters().getParameterValueAsInteger("login-user-id", true);
        // The dependent process is produced for the sibling instance itself in EDIT mode, reusing
        // this run's login user id.
        SetupProcess setupProcessOfDependent = SetupProcessTier.produce(instance, loginUserId, FactorySetupMode.EDIT);
        setupProcessOfDependent.loadParameters(LoadPasswords.FULL, true);
        Parameters parameters = setupProcessOfDependent.getParameters();
        updateParameters(parameters);
        GuiApiProgressSubComponent progress =
                new GuiApiProgressSubComponent(getSetupProcess().getGuiApi(), INSTANCE_PROGRESS, "instance edit");
        SetupProcess.produceAndRun(parameters, progress, loginUserId, false);
    }

    private void updateParameters(Parameters parameters) throws PssInternalException
    {
        // The dependent parameters are flagged as an advanced edit. If this installer runs inside
        // that dependent edit, isRequired returns false there, so the edit does not spread again
        // from each sibling.
        parameters.setParameter("is-advanced-edit", true);
        updateParameter(parameters, "install-dynamic-instrumentation");
        updateParameter(parameters, "install-filters");
        updateParameter(parameters, "install-network");
    }

    private void updateParameter(Parameters parameters, String paramCode) throws PssInternalException
    {
        // Copies the whole Parameter object from this process, with the second argument true,
        // replacing the sibling's entry of the same code.
        Parameter parameter = getSetupProcess().getParameters().getParameter(paramCode, true);
        parameters.setParameter(parameter);
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        if (isRequired())
        {
            DbInstances instances = getRelatedInstances();
            // An empty list, as in a one-member cluster, gives 0, in line with doEdit doing
            // nothing.
            return instances.size() * INSTANCE_PROGRESS;
        }
        return 0;
    }

    private DbInstances getRelatedInstances() throws PssInternalException
    {
        SetupProcessTier setupProcess = (SetupProcessTier)getSetupProcess();
        DbInstance myInstance = setupProcess.getDbInstance();
        // Removing the current instance leaves only siblings. If the cluster list did not contain
        // it, the current instance would be edited again as well.
        DbInstances instances = myInstance.getCluster().getInstances(false);
        // Remove the current instance
        instances.remove(myInstance);
        return instances;
    }

    private boolean isRequired() throws PssInternalException
    {
        if (!getParameters().getParameterValueAsBoolean("is-cluster", true))
        {
            return false;
        }

        if (getParameters().getParameterValueAsBooleanWithDefault("is-advanced-edit", false))
        {
            return false;
        }
        // Any server operation mode other than NONE, as produced from these parameters, suppresses
        // the cluster propagation.
        if (!ServerOperationMode.produce(getParameters()).equals(ServerOperationMode.NONE))
        {
            return false;
        }
        return true;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Post-commit priority makes the sibling edits run after this instance's own changes are
        // committed.
        return InstallerPriority.POST_COMMIT_INSTALL_NORMAL;
    }

}
