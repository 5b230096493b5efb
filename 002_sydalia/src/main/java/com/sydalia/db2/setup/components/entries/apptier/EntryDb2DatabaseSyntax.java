/*
 * At syntax priority, checks that the db2-database parameter this entry is scoped to is not empty.
 * It collects no response of its own. Its only work is the validateNotEmpty call in execute.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2DatabaseSyntax extends CollectionEntryNoResponse {

    public EntryDb2DatabaseSyntax(SetupProcess process) throws PssInternalException {

        super(process);
        this.addScope("db2-database");
    }

    @Override
    protected void execute() throws PssInternalException {

        this.getParameters().validateNotEmpty("db2-database");
    }

    protected CollectionEntryPriority getPriority() throws PssInternalException {

        return CollectionEntryPriority.SYNTAX;
    }
}
