package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Server choice for the .NET collector, among the servers that can hold it.
 */
public class EntryDotNetGetServers extends EntryGetServers
{
	public EntryDotNetGetServers(SetupProcess setupProcess) throws PssInternalException
	{
		// The collector type tells the shared entry which component the offered servers must be
		// able to hold.
		super(setupProcess, RegisteredProductDotNet.TYPE_COLLECTOR);
	}
}
