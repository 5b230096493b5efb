/*
 * Declares the editable emc-gatekeeper-ip field. EntryStorageEmcGateValidate requires it to be
 * non-empty only when emc-gatekeeper-enabled is true, so with the gatekeeper disabled an empty
 * value passes.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Gatekeeper IP (collection entry).
 */
public class EntryStorageEmcGateIp extends CollectionEntryDetectOneField
{
	public EntryStorageEmcGateIp(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

    @Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-gatekeeper-ip";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}	
}
