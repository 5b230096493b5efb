package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Validates the name of the storage mapping instance by the shared instance name rules.
 */
public class EntryStorageApptierInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryStorageApptierInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		// No storage-specific rule is added; the name is checked by the inherited validation
		// alone.
		super(setupProcess);
	}
}
