/*
 * Setup entry for the editable parameter "vmware-center-user", with no defaults override.
 * EntryVmwareVerifyInstance passes its value to the verification script.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareUser extends CollectionEntryDetectOneField {
	
	public EntryVmwareUser(SetupProcess process) throws PssInternalException {
		super(process);		
	}
			
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "vmware-center-user";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {		
		return true;
	}
	

}
