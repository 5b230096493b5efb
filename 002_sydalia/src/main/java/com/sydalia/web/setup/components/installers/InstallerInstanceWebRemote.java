/*
 * Instance installer for remote web instances whose registry add, remove and edit do nothing, so
 * only database steps take effect. Database removal also drops the instance's cluster.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.cluster.core.install.SetupProcessTierWithCluster;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceWebRemote extends InstallerInstance {

    public InstallerInstanceWebRemote(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected void registryAdd() throws PssInternalException {
    }

    @Override
    protected void registryRemove() throws PssInternalException {

    }

    @Override
    protected void registryEdit() throws PssInternalException {

    }


    /**
     * Cluster removal runs before the base removal, the same order InstallerInstanceWeb uses.
     */
    @Override
    protected void dbRemove() throws PssInternalException {
        new SetupProcessTierWithCluster(getSetupProcess()).dbRemoveCluster();
        super.dbRemove();
    }
}
