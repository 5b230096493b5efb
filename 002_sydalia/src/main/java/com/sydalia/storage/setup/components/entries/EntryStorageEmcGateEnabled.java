/*
 * Declares the editable emc-gatekeeper-enabled entry, whose detected value is always the string
 * "false". EntryStorageEmcGateEnabledValidate checks that it is a boolean, and
 * EntryStorageEmcGateValidate checks the gatekeeper IP and port only when it is true.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gatekeeper enabled (collection entry).
 */
public class EntryStorageEmcGateEnabled extends CollectionEntryDetectOneField
{
	public EntryStorageEmcGateEnabled(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

    @Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-gatekeeper-enabled";
	}

	@Override
	protected String getValue() throws PssInternalException
	{
		return "false";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}	
}
