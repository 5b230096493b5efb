package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * Server choice for the storage mapping component, among the servers that can hold it.
 */
public class EntryStorageGetServers extends EntryGetServers
{
	public EntryStorageGetServers(SetupProcess setupProcess) throws PssInternalException
	{
		// The storage mapping type is the component whose candidate servers this entry lists.
		super(setupProcess, RegisteredProductStorage.TYPE_MAPPING);
	}
}
