package com.sydalia.infra.setup.components.installers.instance;

import com.sydalia.infra.db.DatabaseObjectKeyInteger;
import com.sydalia.infra.setup.components.entries.tier.EntryTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The installer is responsible of allocation an Id to the instance we install<br>
 * If a recovered instance Id is given we use it, otherwise a new Id is allocated<br>
 * On uninstall, delete and edit we take the Id from the parameters or, if missing, from the DB
 *
 */
public class InstallerInstanceIdAllocation extends InstallerProcessOnce
{    
    /**
     * ctor
     * @param setupProcess - setup process
     */
    public InstallerInstanceIdAllocation(SetupProcess setupProcess)  throws PssInternalException 
    {
        // Publishes the instance id as "allocated-instance-id" for later installers in every mode.
        super(setupProcess);
    }
    
    /**
     * {@inheritDoc}
     */
    protected void doInstall() throws PssInternalException
    {
        // A recovered id from the parameters takes precedence so a reinstalled instance keeps its
        // earlier id.
        Integer instanceId = EntryTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters());

        // A fresh key is allocated only when no recovered id was given.
        if (instanceId == null) instanceId = DatabaseObjectKeyInteger.getNewId();
        getSetupProcess().getParameters().setParameter("allocated-instance-id", String.valueOf(instanceId));
    }

    /**
     * {@inheritDoc}
     */
    protected void doUninstall() throws PssInternalException
    {
        initInstanceId();
    }

    /**
     * {@inheritDoc}
     */
    protected void doDelete() throws PssInternalException
    {
        initInstanceId();
    }

    /**
     * {@inheritDoc}
     */
    protected void doEdit() throws PssInternalException
    {
        initInstanceId();
    }

    private void initInstanceId() throws PssInternalException
    {
        // The cast assumes a tier setup process, which supplies getDbInstance as the fallback id
        // source.
        SetupProcessTier processAppTier = (SetupProcessTier)getSetupProcess();
        
        // use the instance-id parameter if given, otherwise the DB value
        Integer instanceId = getSetupProcess().getParameters().getParameterValueAsInteger("instance-id", false);
        // If the parameter is absent the id comes from the instance already stored in the DB; a
        // missing instance would fail here.
        if (instanceId == null) instanceId = processAppTier.getDbInstance().getId();
        
        getSetupProcess().getParameters().setParameter("allocated-instance-id", instanceId.intValue()); 
    }

    /**
     * {@inheritDoc}
     */
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Runs first on uninstall and early on install so later installers can read
        // "allocated-instance-id".
        if (getSetupProcess().getMode() instanceof SetupModeUninstall) return InstallerPriority.UNINSTALL_FIRST;
        return InstallerPriority.INSTALL_HIGH;
    }

    /**
     * Id allocation does only parameter work, so it adds nothing to progress time.
     */
    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 0;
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
}
