/*
 * List-type setup entry for "vmware-center-exclude-servers". The inherited list detector collects
 * the value, and this class supplies the key, an empty default and edit permission.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryVmwareExcludeServers extends CollectionEntryDetectList {
	
	public EntryVmwareExcludeServers(SetupProcess process) throws PssInternalException {
		super(process);		
		
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		ComplexParameter excludeServers = new ComplexParameter("vmware-center-exclude-servers", "");
		getDefaults().setDefaultValue(excludeServers);
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {		
		return "vmware-center-exclude-servers";
	}

	@Override
	protected boolean isAllowEditChange() {		
		return true;
	}

}
