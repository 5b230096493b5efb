/*
 * Applies the same name-syntax check to the instance server. The parameter name is read from the
 * tier process, so the scope and the read always use the same key.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.server.ServerParameters;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierSyntaxMandatoryInstanceServer extends CollectionEntryNoResponse {
    public EntryTierSyntaxMandatoryInstanceServer(SetupProcess p) throws PssInternalException {
        super(p);
        SetupProcessTier processAppTier = (SetupProcessTier) p;
        addScope(processAppTier.getInstanceServerNameParameterName());
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        // Marks this entry as a syntax check, while the collector server check keeps the inherited
        // priority.
        return CollectionEntryPriority.SYNTAX;
    }

    protected void execute() throws PssInternalException {
        SetupProcessTier process = (SetupProcessTier) getSetupProcess();
        String instanceServer = getParameters().getParameterValue(process.getInstanceServerNameParameterName(), true);

        ServerParameters.validateName(instanceServer);
    }
}
