/*
 * Declares a setup entry whose single field is the parameter "vmware-center-encrypted-password".
 * The inherited one-field detection does the collecting; this class only supplies that key and
 * answers true to isAllowEditChange.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareEncryptedPassword extends CollectionEntryDetectOneField {
	
	public EntryVmwareEncryptedPassword(SetupProcess process) throws PssInternalException {
		super(process);		
	}
			
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "vmware-center-encrypted-password";				
	}

	@Override
	protected boolean isAllowEditChange() {		
		return true;
	}
	

}
