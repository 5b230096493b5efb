/*
 * Collection entry with no response that checks the storage-type parameter by passing its value to
 * StorageType.produce, which throws on an unknown type.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;
import com.sydalia.storage.setup.components.types.StorageType;

public class EntryStorageTypeValidate extends CollectionEntryNoResponse
{
	public EntryStorageTypeValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		// The scope is the storage-type parameter, the same name that execute reads.
		addScope(SetupProcessTierStorageMapping.PARAMETER_STORAGE_TYPE);
	}
	
	/**
	 * execute changes nothing: the StorageType that produce returns is discarded, so only a thrown
	 * exception shows a bad value.
	 */
	@Override
	protected void execute() throws PssInternalException
	{
		String storageType=getParameters().getParameterValue(SetupProcessTierStorageMapping.PARAMETER_STORAGE_TYPE,true);
		
		// produce will throw exception if invalid type
		
		StorageType.produce(storageType);
	}
}
