/*
 * Setup entry for "instance-name". It adds "instance-server-machine-name" to its scope and derives
 * its own default from that value.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareInstanceName extends CollectionEntryDetectOneField {

	public EntryVmwareInstanceName(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("instance-server-machine-name");		
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {		
		return "instance-name";
	}	
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		String name = getParameters().getParameterValue("instance-server-machine-name", true);    	
    	setParameterAndForceDefaults("instance-name", name);
    }

}
