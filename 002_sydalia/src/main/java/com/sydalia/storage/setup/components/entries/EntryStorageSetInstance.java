/*
 * Copies the collector-server-machine-name parameter into instance-name through
 * setParameterAndForceDefaults, so instance-name follows the collector machine. For example, a
 * machine named host1 gives an instance-name of host1. The entry asks for no response and reports
 * the priority CollectionEntryPriority.VALUES_BYPASS in place of the base priority.
 */
package com.sydalia.storage.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * instance (collection entry).<br>
 * sets the instance name to the collector server machine name.
 */
public class EntryStorageSetInstance extends CollectionEntryNoResponse
{
	public EntryStorageSetInstance(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("collector-server-machine-name");
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
    {
		return CollectionEntryPriority.VALUES_BYPASS;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		setParameterAndForceDefaults("instance-name", 
				getParameters().getParameterValue("collector-server-machine-name", true));
	}
}
