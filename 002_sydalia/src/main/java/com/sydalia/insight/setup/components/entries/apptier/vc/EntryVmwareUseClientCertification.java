/*
 * Setup entry for the editable boolean "vmware-center-ssl-use-certificate", collected by the
 * inherited one-field detector. EntryVmwareUseClientCertificationValidate checks it separately.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareUseClientCertification extends CollectionEntryDetectOneField {
	
	public EntryVmwareUseClientCertification(SetupProcess process) throws PssInternalException {
		super(process);		
	}
			
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "vmware-center-ssl-use-certificate";		
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {		
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue("vmware-center-ssl-use-certificate", false);
	}
	

}
