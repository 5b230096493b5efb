/*
 * Setup entry for the editable boolean "vmware-center-use-ssl-configuration".
 * EntryVmwareUseSSLValidate checks it, and EntryVmwareUseClientCertificationValidate reads it to
 * decide whether to check the certificate flag.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareUseSSL extends CollectionEntryDetectOneField {
	
	public EntryVmwareUseSSL(SetupProcess process) throws PssInternalException {
		super(process);		
	}
			
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "vmware-center-use-ssl-configuration";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {		
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue("vmware-center-use-ssl-configuration", true);
	}
	

}
