package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Lists the servers that the MQ collector may be installed on, for collector-server-machine-name.
 */
public class EntryMqServer extends EntryGetServers
{
	/**
	 * The servers offered are those for the TYPE_MQ installation type. Changing this constant
	 * changes which servers are listed.
	 */
	public EntryMqServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductInsight.TYPE_MQ);
	}
}
