/*
 * Defaults "insight-server-machine-name" to the value of "pw-server-machine-name", so by default
 * both use the same machine. The entry reports itself as not mandatory.
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightFocalServer extends CollectionEntryNoResponse{

	public EntryInsightFocalServer(SetupProcess process) throws PssInternalException{
		super(process);
		addScope("pw-server-machine-name");
	}
	
	@Override
	protected void execute() throws PssInternalException{
		String pwServer = getParameters().getParameterValue("pw-server-machine-name", true);    	
		getDefaults().setDefaultValue("insight-server-machine-name", pwServer);
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException {
		return false;
	}
	
}
