package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Server choice for the J2EE collector, among the servers that can hold it.
 */
public class EntryJ2eeGetServers extends EntryGetServers
{
	public EntryJ2eeGetServers(SetupProcess setupProcess) throws PssInternalException
	{
		// This uses the J2EE collector installation type, so only servers that can hold that
		// collector are offered.
		super(setupProcess, RegisteredProductJ2ee.TYPE_COLLECTOR);
	}
}
