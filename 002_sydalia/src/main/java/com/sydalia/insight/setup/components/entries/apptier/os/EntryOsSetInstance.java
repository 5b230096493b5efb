/*
 * Names the OS tier instance after the collector server's machine. It copies
 * "collector-server-machine-name" into "instance-name" without asking the user. The VALUES_BYPASS
 * priority is returned in place of the base class's default priority.
 */
package com.sydalia.insight.setup.components.entries.apptier.os;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOsSetInstance extends CollectionEntryNoResponse {

	public EntryOsSetInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("collector-server-machine-name");
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.VALUES_BYPASS;
	}

	@Override
	protected void execute() throws PssInternalException {
		// The source parameter is read with the mandatory flag set. The copied value is forced
		// into the defaults as well as set as the parameter.
		setParameterAndForceDefaults("instance-name", getParameters().getParameterValue("collector-server-machine-name", true));		
	}
}
