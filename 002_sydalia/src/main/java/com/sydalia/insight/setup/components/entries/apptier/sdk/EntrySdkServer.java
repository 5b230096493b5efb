package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Lists the servers that the SDK collector may be installed on, for collector-server-machine-name.
 */
public class EntrySdkServer extends EntryGetServers
{
	/**
	 * Unlike the other collectors, the installation type is passed in rather than fixed, so one
	 * class serves every SDK installation type.
	 */
	public EntrySdkServer(SetupProcess setupProcess, ComponentInstallationType installationType) throws PssInternalException
	{
		super(setupProcess, installationType);
	}
}
