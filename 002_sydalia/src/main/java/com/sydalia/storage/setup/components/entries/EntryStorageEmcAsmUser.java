/*
 * Declares the editable emc-asm-user field. When ASM is enabled, EntryStorageEmcAsmValidate
 * requires it to be non-empty and passes it to st-verify-asm as oracle-asm-user.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Asm user (collection entry).
 */
public class EntryStorageEmcAsmUser extends CollectionEntryDetectOneField
{
	public EntryStorageEmcAsmUser(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
    @Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-asm-user";
	}
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;		
	}
}
