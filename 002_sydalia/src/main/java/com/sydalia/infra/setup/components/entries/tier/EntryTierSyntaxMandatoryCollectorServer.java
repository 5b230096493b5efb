/*
 * Checks the syntax of the mandatory collector server name with ServerParameters.validateName; any
 * failure propagates as this entry's error.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierSyntaxMandatoryCollectorServer extends CollectionEntryNoResponse {
    public EntryTierSyntaxMandatoryCollectorServer(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("collector-server-machine-name");
    }

    protected void execute() throws PssInternalException {
        String collectorServer = getParameters().getParameterValue("collector-server-machine-name", true);

        ServerParameters.validateName(collectorServer);
    }
}
