package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Server choice for the DB2 collector, among the servers that can hold it.
 */
public class EntryDb2GetServers extends EntryGetServers
{
	public EntryDb2GetServers(SetupProcess setupProcess) throws PssInternalException
	{
		// The collector type tells the shared entry which component the offered servers must be
		// able to hold.
		super(setupProcess, RegisteredProductDb2.TYPE_COLLECTOR);
	}
}
