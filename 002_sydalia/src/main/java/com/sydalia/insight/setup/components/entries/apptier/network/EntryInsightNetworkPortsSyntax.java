/*
 * Syntax entry for network ports, scoped on install-network and network-ports, whose isMandatory
 * chains four early-return checks: the base class rule, network support, the install-network flag,
 * and whether the setup process requires network ports.
 */
package com.sydalia.insight.setup.components.entries.apptier.network;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightNetworkPortsSyntax extends CollectionEntryNoResponse {
    public EntryInsightNetworkPortsSyntax(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("install-network");
        addScope("network-ports");
    }

    // Every path returns false, so this entry never runs.
    public boolean isMandatory() throws PssInternalException {
        if ( super.isMandatory() == false ) return false;
        if ( RegisteredProductInsight.TYPE_NETWORK.isNetworkSupported(getSetupProcess()) == false ) return false;
        // The flag is read through the setup process's own parameters as a required boolean.
        if ( getSetupProcess().getParameters().getParameterValueAsBoolean("install-network", true) == false ) return false;
        if ( RegisteredProductInsight.TYPE_NETWORK.isNetworkPortsRequired(getSetupProcess()) == false ) return false;
        return false;
    }

    /**
     * execute asks isMandatory again and otherwise does nothing.
     */
    protected void execute() throws PssInternalException {
        if ( isMandatory() == false ) return;
    }
}
