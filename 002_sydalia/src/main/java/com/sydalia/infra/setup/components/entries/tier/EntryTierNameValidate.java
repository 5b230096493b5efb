/*
 * Checks the syntax of "apptier-name" through EntityTier.validateName when that parameter changes,
 * using the process's instance technology. It runs at syntax priority and is skipped when the
 * operation mode allows a rerun.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityTier;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierNameValidate extends CollectionEntryNoResponse {

	public EntryTierNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("apptier-name");
	}

    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.SYNTAX;
    }
    
	protected void execute() throws PssInternalException {
	    // In rerun mode the tier name may already exist, so validation is skipped.
	    if (ServerOperationMode.produce (getParameters()).isAllowRerun()) {
	        return;
	    }
	    
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		String apptier = getParameters().getParameterValue("apptier-name", true);
		// No second argument is passed to the validation, only the name and the instance
		// technology.
		EntityTier.validateName(apptier, null, process.getInstanceTechnology());
	}
}
