/*
 * Rejects every setup mode except uninstall for this tier. A simulated run does not mark the entry
 * done, so only a real run records completion.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierRemoteSetupModeValidate extends CollectionEntryNoResponse {

    public EntryTierRemoteSetupModeValidate(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("setup-mode");
    }
    
    @Override
    public void setDone(boolean done, boolean simulate) {
        // Simulation leaves the done state untouched.
        if (simulate) return;
        super.setDone(done, simulate);
    }

    @Override
    protected boolean runInMode(SetupMode mode) throws PssInternalException {
        // True for every mode, so modes other than uninstall reach execute and fail there.
        return true;
    }

    protected void execute() throws PssInternalException {
        SetupMode mode = getSetupProcess().getMode();
        if (mode.equals(FactorySetupMode.UNINSTALL)) return;

        throw new InfraException(null, "only uninstall is supported");
    }
}
