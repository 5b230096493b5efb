package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * ASM encrypted password (collection entry).
 * verified together with the other ASM entries by the ASM validate entry.
 */
public class EntryStorageEmcAsmEncryptedPassword extends CollectionEntryDetectOneField
{
	public EntryStorageEmcAsmEncryptedPassword(SetupProcess setupProcess) throws PssInternalException
	{
		// No scope is added here; the value is checked for being non-empty only by the ASM
		// validate entry, and only when ASM is enabled.
		super(setupProcess);
	}

    @Override
	protected String getRequiredField() throws PssInternalException
	{
		return "emc-asm-encrypted-password";
	}
		
	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}	
}
