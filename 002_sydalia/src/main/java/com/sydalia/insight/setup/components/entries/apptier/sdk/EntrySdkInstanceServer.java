/*
 * Reuses the server-selection entry, passing through the installation type and binding it to the
 * "instance-server-machine-name" parameter.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySdkInstanceServer extends EntryGetServers
{

	public EntrySdkInstanceServer(SetupProcess setupProcess, ComponentInstallationType installationType) throws PssInternalException
	{
		super(setupProcess, installationType);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return  "instance-server-machine-name";
	}	
}
