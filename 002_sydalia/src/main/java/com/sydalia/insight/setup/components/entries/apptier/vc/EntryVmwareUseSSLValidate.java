/*
 * Runs an unconditional boolean check on "vmware-center-use-ssl-configuration", which it adds to
 * its scope. By contrast, the certificate validation depends on this flag.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareUseSSLValidate extends CollectionEntryNoResponse {
	
	public EntryVmwareUseSSLValidate(SetupProcess process) throws PssInternalException {
		super(process);		
		addScope("vmware-center-use-ssl-configuration");
	}
	
	@Override
	protected void execute() throws PssInternalException {		
		getParameters().validateBoolean("vmware-center-use-ssl-configuration", true);	
	}

}
