/*
 * Checks the syntax of the chosen "environment-name" through EntityApplication.validateName
 * whenever that parameter changes. The check is not mandatory and runs at syntax priority.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityApplication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierApplicationNameValidate extends CollectionEntryNoResponse {

	public EntryTierApplicationNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("environment-name");
	}
	
    /**
     * Not mandatory, so the name check does not make the entry required.
     */
    protected boolean isMandatory() throws PssInternalException {
        return false;
    }
    
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }

	protected void execute() throws PssInternalException {
		String environmentName = getParameters().getParameterValue("environment-name", true);
		
		EntityApplication.validateName(environmentName);
	}
}
