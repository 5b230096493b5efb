/*
 * Validates "vmware-center-ssl-use-certificate" as a boolean, but only when the SSL-configuration
 * flag is on.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareUseClientCertificationValidate extends CollectionEntryNoResponse {
	
	public EntryVmwareUseClientCertificationValidate(SetupProcess process) throws PssInternalException {
		super(process);		
		addScope("vmware-center-ssl-use-certificate");
	}
	
	@Override
	protected void execute() throws PssInternalException {
		Parameters parameters = getParameters();
		boolean useSpecialSSL = parameters.getParameterValueAsBooleanWithDefault("vmware-center-use-ssl-configuration",false);
		if (useSpecialSSL) {
			parameters.validateBoolean("vmware-center-ssl-use-certificate", true);
		} 
	}

}
