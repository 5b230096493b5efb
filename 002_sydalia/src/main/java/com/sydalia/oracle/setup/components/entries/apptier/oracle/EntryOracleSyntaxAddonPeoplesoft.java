/*
 * Syntax-priority check that the "install-psoft-extension" parameter, the only field in this
 * entry's scope, holds a valid boolean.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleSyntaxAddonPeoplesoft extends CollectionEntryNoResponse {
    public EntryOracleSyntaxAddonPeoplesoft(SetupProcess setupProcess)
            throws PssInternalException {
        super(setupProcess);
        addScope("install-psoft-extension");
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        // SYNTAX priority places this check with the other pure format validations, not with the
        // detection entries.
        return CollectionEntryPriority.SYNTAX;
    }

    @Override
    protected void execute() throws PssInternalException {
        getParameters().validateBoolean("install-psoft-extension", true);
    }
}
