/*
 * Setup entry for the editable parameter "vmware-center-port", collected by the inherited
 * one-field detector; EntryVmwareVerifyInstance passes it to the verification script.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwarePort extends CollectionEntryDetectOneField {
	
	public EntryVmwarePort(SetupProcess process) throws PssInternalException {
		super(process);		
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "vmware-center-port";				
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {		
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue("vmware-center-port", "443");
	}

}
