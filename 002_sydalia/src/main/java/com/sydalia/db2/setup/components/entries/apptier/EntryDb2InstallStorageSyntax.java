/*
 * At syntax priority, reacts to the install-storage parameter it is scoped to. When the parameter
 * is true, the default for symmetric-api-path is removed; when false, defaults are left as they
 * are.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2InstallStorageSyntax extends CollectionEntryNoResponse {

    public EntryDb2InstallStorageSyntax(SetupProcess process) throws PssInternalException {

        super(process);
        this.addScope("install-storage");
    }

    @Override
    protected void execute() throws PssInternalException {

		if(getParameters().getParameterValueAsBoolean("install-storage", true))
		{
			getDefaults().removeDefaultValue("symmetric-api-path");
		
		}
	}

    protected CollectionEntryPriority getPriority() throws PssInternalException {

        return CollectionEntryPriority.SYNTAX;
    }
}
