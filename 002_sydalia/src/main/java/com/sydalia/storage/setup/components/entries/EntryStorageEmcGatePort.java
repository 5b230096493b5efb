/*
 * Declares the editable emc-gatekeeper-port field. EntryStorageEmcGateValidate runs the port check
 * on it only when emc-gatekeeper-enabled is true and skips it otherwise.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gatekeeper port (collection entry).
 */
public class EntryStorageEmcGatePort extends CollectionEntryDetectOneField
{
	public EntryStorageEmcGatePort(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

    @Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-gatekeeper-port";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}	
}
