package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Server choice for the Oracle collector, among the servers that can hold it.
 */
public class EntryOracleCollectorServer extends EntryGetServers
{
	public EntryOracleCollectorServer(SetupProcess setupProcess) throws PssInternalException
	{
		// This uses the Oracle collector installation type, so only servers that can hold that
		// collector are offered.
		super(setupProcess, RegisteredProductOracle.TYPE_COLLECTOR);
	}
}
