/*
 * Validates that emc-gatekeeper-enabled, the only field in its scope, holds a boolean. The
 * gatekeeper IP and port are checked separately by EntryStorageEmcGateValidate.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gatekeeper enabled validate.
 */
public class EntryStorageEmcGateEnabledValidate extends CollectionEntryNoResponse
{
	public EntryStorageEmcGateEnabledValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("emc-gatekeeper-enabled");
	}

	@Override
	protected void execute() throws PssInternalException
	{
        getParameters().validateBoolean("emc-gatekeeper-enabled", true);
    }
}
