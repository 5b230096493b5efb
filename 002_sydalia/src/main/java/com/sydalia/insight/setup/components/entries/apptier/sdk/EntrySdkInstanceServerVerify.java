/*
 * Copies the value of "instance-server-machine-name" into the default of
 * "collector-server-machine-name". It only sets a default, so a collector server the user entered
 * explicitly is not overwritten by this call.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySdkInstanceServerVerify extends CollectionEntryNoResponse
{

	public EntrySdkInstanceServerVerify(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("instance-server-machine-name");
	}


	@Override
	protected void execute() throws PssInternalException
	{
		// This copies in the opposite direction from the ARM instance-server entry, which takes
		// the collector name into the instance server.
		getDefaults().setDefaultValue("collector-server-machine-name", getParameters().getParameterValue("instance-server-machine-name", true));
	}
}
