/*
 * Checks the gatekeeper connection fields once the enabled flag, port and IP are all in scope. A
 * false flag ends the check at once, so the port and IP pass unchecked. A true flag requires a
 * valid port and a non-empty IP.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gatekeeper validate (collection entry).
 */
public class EntryStorageEmcGateValidate extends CollectionEntryNoResponse
{
	public EntryStorageEmcGateValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("emc-gatekeeper-enabled");
		addScope("emc-gatekeeper-port");
		addScope("emc-gatekeeper-ip");
	}

	@Override
	protected void execute() throws PssInternalException
	{
        if (!getParameters().getParameterValueAsBoolean("emc-gatekeeper-enabled", true))
        {
        	return;
        }
        getParameters().validatePort("emc-gatekeeper-port", true);
        getParameters().validateNotEmpty("emc-gatekeeper-ip");
    }
}
