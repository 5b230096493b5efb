/*
 * Requires oracle-connection-pool-server, the value filled by EntryOracleConnectionPoolServer, to
 * be non-empty.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleConnectionPoolServerValidate extends CollectionEntryNoResponse
{
	public EntryOracleConnectionPoolServerValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		this.addScope("oracle-connection-pool-server");
	}

	protected void execute() throws PssInternalException
	{
		this.getParameters().validateNotEmpty("oracle-connection-pool-server");
	}
}
